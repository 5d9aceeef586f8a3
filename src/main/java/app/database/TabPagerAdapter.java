/*
 * Keeps parallel lists of tab titles and tab ids, where a list index is the pager position; the
 * constructor attaches the adapter and a page listener to the ViewPager. Fragments are made from
 * tab ids through getItem and createFragment, and every fragment the pager instantiates is passed
 * to onFragmentAttached. The page listener remembers the last position and reports each move to
 * the PageChangeListener as old and new tab ids, until release removes it.
 */
package app.database;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ViewPager, each a tab with a title and an id. The subclass creates a page's
 * fragment from its id (createFragment) and is told of every fragment the pager shows, new or
 * restored (onFragmentAttached).
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {

	public interface PageChangeListener {
		/**
		 * oldPage and newPage are tab ids; forward is true when the new page lies to the right.
		 */
		void onPageChanged(int oldPage, int newPage, boolean selected, boolean forward);
	}

	protected final AppCompatActivity activity;
	protected final ViewPager viewPager;
	protected Bundle data;

	private final List<CharSequence> titles = new ArrayList<>();
	private final List<Integer> ids = new ArrayList<>();
	private PageChangeListener pageChangeListener;
	private int lastPosition;

	private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// lastPosition starts at 0 and is also synced by setCurrentTab; selecting the same
			// position again is not reported. Moving from position 2 to 0 reports ids.get(2),
			// ids.get(0) and forward false.
			int old = lastPosition;
			lastPosition = position;
			if (pageChangeListener != null && old != position) {
				pageChangeListener.onPageChanged(ids.get(old), ids.get(position), true, position > old);
			}
		}
	};

	public TabPagerAdapter(AppCompatActivity activity, ViewPager viewPager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.viewPager = viewPager;
		viewPager.setAdapter(this);
		viewPager.addOnPageChangeListener(pageListener);
	}

	public abstract Fragment createFragment(int id);

	/**
	 * Called with every fragment the pager shows, the ones createFragment made and the ones the
	 * fragment manager restored.
	 */
	public void onFragmentAttached(Fragment fragment, int id) {
	}

	public void setData(Bundle data) {
		this.data = data;
	}

	public void addTab(int titleRes, int id) {
		addTab(activity.getString(titleRes), id);
	}

	public void addTab(CharSequence title, int id) {
		titles.add(title);
		ids.add(id);
		notifyDataSetChanged();
	}

	public void setCurrentTab(int position) {
		setCurrentTab(position, false);
	}

	public void setCurrentTab(int position, boolean smooth) {
		viewPager.setCurrentItem(position, smooth);
		// setCurrentItem may already have fired onPageSelected; syncing again keeps lastPosition
		// equal to the pager's real page, also when ViewPager clamped an out-of-range position.
		lastPosition = viewPager.getCurrentItem();
	}

	public int getCurrentPosition() {
		return viewPager.getCurrentItem();
	}

	/**
	 * The id of the tab showing.
	 */
	public int getCurrentPage() {
		int position = getCurrentPosition();
		// With no tabs the pager reports position 0, which lies past the empty id list, so the
		// result is -1.
		return position < ids.size() ? ids.get(position) : -1;
	}

	public void setPageLimit(int limit) {
		viewPager.setOffscreenPageLimit(limit);
	}

	public void setOnPageChangedListener(PageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * Brings the tab with this id into view, so the user sees that the page is there.
	 */
	public void showHint(int id) {
		int position = ids.indexOf(id);
		if (position >= 0) {
			viewPager.setCurrentItem(position, true);
		}
	}

	public void release() {
		viewPager.removeOnPageChangeListener(pageListener);
		pageChangeListener = null;
	}

	@Override
	public Fragment getItem(int position) {
		return createFragment(ids.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super returns either the fragment the fragment manager already holds for this item id or
		// one made by getItem, so restored fragments are reported too.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		onFragmentAttached(fragment, ids.get(position));
		return fragment;
	}

	@Override
	public long getItemId(int position) {
		// FragmentPagerAdapter tags and finds fragments by these item ids, so the tab ids must be
		// unique among the tabs.
		return ids.get(position);
	}

	@Override
	public int getCount() {
		return ids.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
