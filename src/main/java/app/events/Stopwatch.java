/*
 * Measures pausable wall-clock time from System.currentTimeMillis. Elapsed time is kept as
 * startTime, plus pausedTime while paused, rather than as a running total, so start moves
 * startTime forward to skip the paused span. fromMillis splits a millisecond count into hours,
 * minutes, seconds and tenths.
 */
package app.events;

import com.service.common.DateUtils;

public class Stopwatch
{
  private long pausedTime;
  private State state;
  private long startTime;

  public Stopwatch()
  {
    // reset leaves a new stopwatch paused with 0 elapsed.
    this.state = State.PAUSED;
    reset();
  }

  private long elapsedMillis()
  {
    if (this.state == State.PAUSED)
      return this.pausedTime - this.startTime;
    return nowMillis() - this.startTime;
  }

  private long nowMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * For example, 3,723,456 ms gives 1 hour with 123,456 left, then 2 minutes with 3,456 left, then
   * 3 seconds and 4 tenths. Below one second only tenths are set, so 750 ms gives 7 tenths.
   */
  public static DateUtils.ReportCounts fromMillis(long millis)
  {
    long hours = 0L;
    long millisPerHour = 3600000L;
    long tenths;
    long minutes;
    long seconds;
    if (millis < 1000L)
    {
      tenths = millis / 100L;
      minutes = 0L;
      seconds = 0L;
    }
    else if (millis < 60000L)
    {
      seconds = millis / 1000L;
      tenths = (millis - 1000L * seconds) / 100L;
      minutes = 0L;
    }
    else
    {
      hours = millis / millisPerHour;
      long withoutHours = millis - millisPerHour * hours;
      minutes = withoutHours / 60000L;
      long withoutMinutes = withoutHours - 60000L * minutes;
      seconds = withoutMinutes / 1000L;
      tenths = (withoutMinutes - 1000L * seconds) / 100L;
    }
    return new DateUtils.ReportCounts((int)hours, (int)minutes, (int)seconds, (int)tenths);
  }

  public long getStartTime()
  {
    return this.startTime;
  }

  public DateUtils.ReportCounts getElapsed()
  {
    return fromMillis(elapsedMillis());
  }

  public boolean isRunning()
  {
    return this.state == State.RUNNING;
  }

  public void pause()
  {
    if (this.state != State.PAUSED)
    {
      this.pausedTime = nowMillis();
      this.state = State.PAUSED;
    }
  }

  public void reset()
  {
    // Paused with both marks at now, so the elapsed time is 0.
    this.state = State.PAUSED;
    this.startTime = this.pausedTime = nowMillis();
  }

  public void setElapsedHoursMinutes(int hours, int minutes)
  {
    // Keeps the current seconds and replaces the hours and minutes.
    setElapsed(hours, minutes, getElapsed().seconds);
  }

  public void setElapsed(int hours, int minutes, int seconds)
  {
    DateUtils.ReportCounts elapsed = new DateUtils.ReportCounts(hours, minutes, seconds);
    this.startTime = nowMillis() - elapsed.toMillis();
    // When paused, startTime is placed before pausedTime so elapsedMillis returns exactly the
    // given amount; when running, it is placed before now.
    if (this.state == State.PAUSED)
    {
      this.startTime = this.pausedTime - elapsed.toMillis();
    }
    else
    {
      this.startTime = nowMillis() - elapsed.toMillis();
    }
  }

  public void start()
  {
    if (this.state != State.RUNNING)
    {
      // elapsedMillis is read while still paused, so with 5,000 ms frozen and now at 20,000,
      // startTime becomes 15,000.
      this.startTime = nowMillis() - elapsedMillis();
      this.state = State.RUNNING;
    }
  }

  public enum State
  {
    PAUSED,
    RUNNING
  }
}
