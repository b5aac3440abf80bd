/*
 * Draws a fourteen-day ranking line chart as a custom Android view and shows a date-and-ranking
 * bubble for a tapped point. setRankingOverTime puts a list of ranking entries into one slot per
 * calendar day ending today. It fills empty days by carrying the previous value forward and
 * derives the vertical scale. onDraw reads those slots and scale fields to place grid lines, axis
 * labels, circles and connecting segments, recording each circle centre in ballPos; onTouchEvent
 * hit-tests those centres to pick the slot whose bubble the next draw overlays. The label paints
 * exist only after initLabels, so it must run before the view is first drawn.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.RankingEntry;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.util.Toolkit;

/**
 * Chart state is filled by setRankingOverTime and read by onDraw; in every per-day array slot 0 is
 * the oldest day shown and slot daysToShow-1 is today.
 */
public class RankGraph extends View {

    private static String tag = "RankGraph";

    private Context mContext;
    /**
     * Replaced in initLabels by the measured label height, and subtracted from the view height in
     * getDrawHeight.
     */
    private float graphBottomPadding = 10; // How many pixels below the graph should be reserved for labels
    /**
     * End point of the last circle, carried between loop passes in onDraw so each segment joins
     * the previous day to the current one.
     */
    private PointF previousCoord = new PointF(0.0f, 0.0f);
    /**
     * Vertical scale bounds; once setRankingOverTime has run they include the axis margins, so
     * maxRanking - minRanking is at least 250 and calculateY never divides by zero.
     */
    private int maxRanking = 0;
    private int minRanking = 0;
    private int middleRanking = 0;
    /**
     * The array lengths in init are taken from this value.
     */
    private int daysToShow = 14;
    /**
     * Pixel offset added to every circle x, so ballPos and segment ends sit this far right of the
     * slot position.
     */
    private int x_spacing = 4;
    /**
     * Index of the slot whose bubble is drawn, or -1 for none; set by onTouchEvent.
     */
    private int showBubbleFor = -1;
    /**
     * Added to the width before it is divided into slot positions in onDraw.
     */
    private int X_PADDING = 10; // Empty space on the sides

    /**
     * Added above the highest and below the lowest ranking in setRankingOverTime, leaving more
     * space above the line than below it.
     */
    private int verticalAxisMarginTop = 200;
    private int verticalAxisMarginBottom = 50;

    // What ranking we should use if lacking a value
    private int currentRanking = 0;

    /**
     * Day/month pattern used for both the axis dates and the bubble date.
     */
    private java.text.SimpleDateFormat sdfDate;

    /**
     * One entry per day after setRankingOverTime; a gap holds the same object as the previous
     * non-empty day.
     */
    private RankingEntry[] chartData;
    /**
     * Circle centres from the latest onDraw, read by onTouchEvent and the bubble code; all start
     * at (0,0).
     */
    private PointF[] ballPos;
    private List<RankingEntry> rankingOverTime;


    private Paint lines;
    private Paint blue;
    private Paint bluelines;
    /**
     * Created in initLabels rather than init; onDraw and drawBubble use them without a null check.
     */
    private Paint labels;
    private Paint whitelabels;

    // Constructors
    public RankGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    public RankGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public RankGraph(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Sets up what every constructor shares: the fallback ranking from the logged-in user when
     * there is one, the date pattern, empty chart slots with reusable points, and the line and
     * circle paints.
     */
    public void init() {
        // Ranking initialization
        if (DaVinci.getUser() != null) {
            currentRanking = DaVinci.getUser().getRanking();
        }

        // Time formats
        sdfDate = new java.text.SimpleDateFormat("d/M", Locale.getDefault());
        java.text.SimpleDateFormat sdfLong = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Initialize graph data arrays
        chartData = new RankingEntry[daysToShow];
        ballPos = new PointF[daysToShow];
        // Each ballPos slot gets its own PointF so onDraw can change coordinates in place without
        // allocating.
        for (int i = 0; i < daysToShow; i++) {
            chartData[i] = null;
            ballPos[i] = new PointF();
        }

        // Paints etc
        lines = new Paint();
        lines.setColor(Color.parseColor("#AAAAAA"));
        lines.setShadowLayer(1, 0, 1, Color.parseColor("#EEEEEE"));
        lines.setAntiAlias(true);

        blue = new Paint();
        blue.setColor(mContext.getResources().getColor(R.color.player_me_blue));
        blue.setAntiAlias(true);
        blue.setStrokeWidth(8);

        bluelines = new Paint();
        bluelines.setColor(mContext.getResources().getColor(R.color.player_me_blue));
        bluelines.setAntiAlias(true);
        // Width converted from dp so segments keep the same thickness across screen densities.
        bluelines.setStrokeWidth(Toolkit.dpToPixels(2.5f, getResources()));
    }

    /**
     * Builds the black and white label paints from the activity's typeface, then sets
     * graphBottomPadding to the label height so the row of dates fits under the graph.
     */
    public void initLabels(BaseFragmentActivity fragmentActivity) {
        labels = new Paint();
        labels.setColor(mContext.getResources().getColor(R.color.black));
        labels.setTypeface(fragmentActivity.getTypeFace());
        labels.setAntiAlias(true);
        labels.setTextSize(Toolkit.dpToPixels(11.0f, mContext.getResources()));
        labels.setTextAlign(Paint.Align.CENTER);

        // Copies the black paint's typeface, size and centre alignment, changing only the colour,
        // for text drawn on the bubble images.
        whitelabels = new Paint(labels);
        whitelabels.setColor(Color.parseColor("#FFFFFF"));

        Rect bounds = new Rect();
        labels.getTextBounds("ABCDEF",0,5,bounds);
        // The sample text's bounds height becomes the strip reserved at the bottom and the
        // baseline offset for the top and middle axis labels.
        graphBottomPadding = bounds.height();
    }

    /**
     * Changes only the fallback value; chartData is not rebuilt, so the new value reaches the
     * graph on the next setRankingOverTime call.
     */
    public void setCurrentRanking(int ranking) {
        currentRanking = ranking;
        postInvalidate();
    }


    public List<RankingEntry> getRankingOverTime() {
        return rankingOverTime;
    }

    /**
     * Walks the list from its end and stops at the first entry dated before the window, so entries
     * earlier in the list are never read. Clears every slot first, so each call rebuilds the chart
     * from scratch.
     */
    public void setRankingOverTime(List<RankingEntry> ranking) {
        rankingOverTime = ranking;
        Calendar rankdate = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
        Calendar graphdate;
        Calendar today = Calendar.getInstance(TimeZone.getDefault());
        Calendar limitdate = Calendar.getInstance(TimeZone.getDefault());
        // Oldest day shown: with 14 days this is today minus 13, so the window is today and the 13
        // days before it.
        limitdate.add(Calendar.DAY_OF_MONTH, -(daysToShow-1));
        int i = 0;
        Arrays.fill(chartData, null);

        for (i = ranking.size()-1; i >= 0; i--) {

            // Set rankdate to ranking real date
            rankdate.setTime(ranking.get(i).getTime()); // Parse the api date
            // The calendar keeps the instant from setTime and recomputes year, month and day in
            // the device zone, so the comparisons below use the entry's local date.
            rankdate.setTimeZone(TimeZone.getDefault());  // Re-set timezone to client timezone.

            // Break if entries older than limit already reached
            graphdate = Calendar.getInstance(TimeZone.getDefault());
            // The first entry before the window supplies the oldest slot when no in-window entry
            // landed there, so the line starts from the ranking held going into the window; an
            // empty today slot falls back to currentRanking.
            if (isBeforeIgnoreTime(rankdate, limitdate)) {
                if (chartData[0] == null) {
                    chartData[0] = ranking.get(i);
                }
                if (chartData[daysToShow-1] == null) {
                    RankingEntry cur = new RankingEntry();
                    cur.setRanking(currentRanking);
                    chartData[daysToShow - 1] = cur;
                }
                break;
            }

            // Start from the back
            for (int u = daysToShow-1; u >= 0; u--) {
                // Same day as the entry?
                if (isSameDayIgnoreTime(graphdate, rankdate)) {
                    // Counting back from today, graphdate reaches the entry's day at slot u; an
                    // entry from two days ago goes to slot 11. Entries sharing a day overwrite
                    // each other, so the one earliest in the list, written last, remains.
                    chartData[u] = ranking.get(i);
                    break;
                }
                // No, decrease the temp date
                else {
                    // graphdate is a new calendar for each entry, so each search starts again at
                    // today.
                    graphdate.add(Calendar.DAY_OF_MONTH, -1);
                }
            }
        }

        // If there are no entries whatsoever, add current ranking
        if (ranking.size() == 0) {
            // One shared entry in both end slots; the sweep below copies it into every slot
            // between, giving a flat line at currentRanking.
            RankingEntry cur = new RankingEntry();
            cur.setRanking(currentRanking);
            chartData[0] = cur;
            chartData[daysToShow-1] = cur;
        }

        // With no value for the oldest day, start from the default ranking
        else {
            // A history that never reached the oldest day starts the graph at 1500.
            if (chartData[0] == null) {
                RankingEntry first = new RankingEntry();
                first.setRanking(1500);
                chartData[0] = first;
            }
        }

        // Sweep and find min/max as well as if there are empty cells in chartData
        RankingEntry fillNode = chartData[0];
        // Slot 0 is never null here, so it seeds both bounds and the fill value.
        maxRanking = chartData[0].getRanking();
        minRanking = chartData[0].getRanking();
        for (i = 1; i < chartData.length; i++) {
            if (chartData[i] == null) {
                // A gap takes the previous non-empty day's entry; such copies cannot move min or
                // max, so they skip the comparison.
                chartData[i] = fillNode;
            } else {
                if (chartData[i].getRanking() > maxRanking) {
                    maxRanking = chartData[i].getRanking();
                }
                if (chartData[i].getRanking() < minRanking) {
                    minRanking =  chartData[i].getRanking();
                }
                fillNode = chartData[i];
            }
        }
        Toolkit.Logd(tag, "Min: " + minRanking + ", max: " + maxRanking + ", middle: " + middleRanking);

        // Adjust the vertical axis
        maxRanking += verticalAxisMarginTop;
        minRanking -= verticalAxisMarginBottom;
        // Example: rankings from 1500 to 1600 give bounds 1450 and 1800 and a middle of 1625,
        // which labels the middle grid line.
        middleRanking = (maxRanking + minRanking) / 2;

        // Refresh so we can paint
        postInvalidate();
    }

    /**
     * Draws the axis lines, labels, ranking points and the selected bubble.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if (canvas != null) {
            // Draw top line
            canvas.drawLine(Toolkit.dpToPixels(25f, mContext.getResources()), 0, getWidth(), Toolkit.dpToPixels(1f, mContext.getResources()), lines);

            // Draw middle line
            canvas.drawLine(Toolkit.dpToPixels(25f, mContext.getResources()), getDrawHeight() / 2, getWidth(), (getDrawHeight() / 2) + Toolkit.dpToPixels(1f, mContext.getResources()), lines);

            // Draw bottom line
            canvas.drawLine(Toolkit.dpToPixels(25f, mContext.getResources()), getDrawHeight(), getWidth(), getDrawHeight() + Toolkit.dpToPixels(1f, mContext.getResources()), lines);

            // Axis labels are centre-aligned, so an x of half the text width puts their left edge
            // at 0; the top label's baseline sits one label height down so the text stays inside
            // the view.
            canvas.drawText(String.valueOf(maxRanking), labels.measureText(String.valueOf(maxRanking)) / 2, graphBottomPadding, labels);
            canvas.drawText(String.valueOf(middleRanking), labels.measureText(String.valueOf(middleRanking)) / 2, (getDrawHeight() / 2) + graphBottomPadding / 2, labels);
            canvas.drawText(String.valueOf(minRanking), labels.measureText(String.valueOf(minRanking)) / 2, getDrawHeight(), labels);

            // Every slot is positioned, but slot 0 gets no circle and the first segment starts at
            // slot 1, so slot 0 only anchors the scale and the gap filling.
            for (int i = 0; i < daysToShow; i++) {
                // What date is this one
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                // Slot i is i - 13 days from today, matching the slot layout built in
                // setRankingOverTime.
                cal.add(Calendar.DAY_OF_MONTH, i-(daysToShow-1));

                // Integer division: for a width of 1000, 1010/15 is 67, so slots sit at 67, 134
                // and so on up to 938, leaving about one step of margin at each side.
                float x = (i + 1) * ((getWidth() + X_PADDING) / (daysToShow + 1));
                RankingEntry value = chartData[i];

                // Draw ranking if we have set it
                if (value != null) {
                    // Draw date
                    if (i % 2 != 0) {
                        // Only odd slots get a date, halving the labels; the baseline is the view
                        // bottom, inside the strip left free by getDrawHeight.
                        canvas.drawText(sdfDate.format(cal.getTime()), x, getHeight(), labels);
                    }

                    // Draw circle
                    ballPos[i].x = x_spacing + x;
                    // calculateY maps the scale linearly onto the drawing height with higher
                    // rankings nearer the top: with 400px and bounds 1450 and 1800, a 1500 ranking
                    // lands at 400 - 50 × 400/350 ≈ 342.9. Stored even for slot 0, which gets no
                    // circle.
                    ballPos[i].y = calculateY(value.getRanking());
                    if (i >= 1) {
                        canvas.drawCircle(x_spacing + x, calculateY(value.getRanking()), Toolkit.dpToPixels(4, getResources()), blue);
                    }
                    // Draw line
                    if (i >= 2) {
                        // The segment from slot 0 to slot 1 is skipped, matching the missing
                        // circle at slot 0.
                        canvas.drawLine(previousCoord.x, previousCoord.y, x + x_spacing, calculateY(value.getRanking()), bluelines);
                    }
                    previousCoord.set(x_spacing + x, calculateY(value.getRanking()));
                }
            }

            // Override with bubble
            if (showBubbleFor != -1) {
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.add(Calendar.DAY_OF_MONTH, showBubbleFor-(daysToShow-1));

                // Slot 0 never shows a bubble, even though onTouchEvent can select it.
                if (ballPos[showBubbleFor] != null && chartData[showBubbleFor] != null && showBubbleFor > 0) {
                    // For the rightmost points, draw the bubble on the other side of the ball
                    if (showBubbleFor >= daysToShow-2) {
                        // The last two slots, 12 and 13, get a bubble extending left of the point
                        // instead of right.
                        drawBubble(ballPos[showBubbleFor].x, ballPos[showBubbleFor].y, chartData[showBubbleFor].getRanking(), sdfDate.format(cal.getTime()), canvas, true);
                    } else {
                        drawBubble(ballPos[showBubbleFor].x, ballPos[showBubbleFor].y, chartData[showBubbleFor].getRanking(), sdfDate.format(cal.getTime()), canvas, false);
                    }
                }
            }
        } // if canvas!= null
    }

    /**
     * Draws a bubble with the date and ranking next to the given point.
     */
    private void drawBubble(float x, float y, int ranking, String date, Canvas canvas, boolean leftSide) {
        // What are we saying
        float textWidth = labels.measureText(String.valueOf(ranking)) + Toolkit.dpToPixels(2, getResources());

        // Both branches decode three images on each call and draw a 30dp square date image whose
        // top-left is 15dp left of and 25dp above the point. A stretched score part as wide as the
        // ranking text plus 2dp follows, then a 5dp end cap, chained rightwards here and leftwards
        // in the other branch.
        if (!leftSide) {

            // Date part
            Bitmap dateholder = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_date_left);
            Bitmap scoreholder = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_mid_stretch);
            Bitmap scoreend = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_end_right);

            int xpos = (int)(x - Toolkit.dpToPixels(15, getResources()));
            int ypos = (int)(y - Toolkit.dpToPixels(25, getResources()));
            Rect src = new Rect(0, 0, dateholder.getWidth(), dateholder.getHeight());
            Rect dst = new Rect(xpos, ypos, (int)(xpos + Toolkit.dpToPixels(30,getResources())), (int)(ypos + Toolkit.dpToPixels(30, getResources())));

            canvas.drawBitmap(dateholder, src, dst, new Paint());
            // Baselines sit 17dp above the square's bottom so the date and the score share one
            // line.
            canvas.drawText(date, xpos + Toolkit.dpToPixels(16, getResources()), dst.bottom - Toolkit.dpToPixels(17, getResources()), whitelabels);

            // Mid part
            src.right = scoreholder.getWidth();
            src.bottom = scoreholder.getHeight();
            // dst is reused: each part starts at the previous part's right edge.
            dst.left = dst.right;
            dst.right = (int)(dst.left + textWidth);

            canvas.drawBitmap(scoreholder, src, dst, new Paint());
            canvas.drawText(String.valueOf(ranking), dst.left + (textWidth / 2) + Toolkit.dpToPixels(1, getResources()), dst.bottom - Toolkit.dpToPixels(17, getResources()), whitelabels);

            // Right side end
            src.right = scoreend.getWidth();
            src.bottom = scoreend.getHeight();
            dst.left = dst.right;
            dst.right = (int)(dst.left + Toolkit.dpToPixels(5, getResources()));
            canvas.drawBitmap(scoreend, src, dst, new Paint());
        }

        // Show bubble on left side
        else {
            // Date part
            Bitmap dateholder = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_date_right);
            Bitmap scoreholder = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_mid_stretch);
            Bitmap scoreend = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_end_left);

            int xpos = (int)(x - Toolkit.dpToPixels(15, getResources()));
            int ypos = (int)(y - Toolkit.dpToPixels(25, getResources()));
            Rect src = new Rect(0, 0, dateholder.getWidth(), dateholder.getHeight());
            Rect dst = new Rect(xpos, ypos, (int)(xpos + Toolkit.dpToPixels(30,getResources())), (int)(ypos + Toolkit.dpToPixels(30, getResources())));

            canvas.drawBitmap(dateholder, src, dst, new Paint());
            canvas.drawText(date, xpos + Toolkit.dpToPixels(13, getResources()), dst.bottom - Toolkit.dpToPixels(17, getResources()), whitelabels);

            // Mid part
            src.right = scoreholder.getWidth();
            src.bottom = scoreholder.getHeight();
            // Mirrored: the score part ends where the date square begins and grows leftwards by
            // textWidth.
            dst.right = dst.left;
            dst.left = (int)(dst.right - textWidth);

            canvas.drawBitmap(scoreholder, src, dst, new Paint());
            canvas.drawText(String.valueOf(ranking), dst.left + (textWidth / 2) - Toolkit.dpToPixels(1, getResources()), dst.bottom - Toolkit.dpToPixels(17, getResources()), whitelabels);

            // Left side end
            src.right = scoreend.getWidth();
            src.bottom = scoreend.getHeight();
            dst.right = dst.left;
            // The end cap sits 5dp wide to the left of the score part.
            dst.left = (int)(dst.left- Toolkit.dpToPixels(5, getResources()));
            canvas.drawBitmap(scoreend, src, dst, new Paint());

        }
    }

    /**
     * Height available for the graph, excluding the label row.
     */
    private int getDrawHeight() {
        // Example: a 300px tall view with a 20px label strip leaves 280px, and the middle grid
        // line is drawn at 140.
        return getHeight()-(int)graphBottomPadding;
    }

    /**
     * Takes a ranking as parameter and calculates the proper "Y" location where
     * we should paint that bubble.
     */
    private float calculateY(int ranking) {
        // Height we can draw in (subtract for missing labels)
        float drawHeight = getDrawHeight();

        // How many pixels to use per ranking step
        float pixelsPerRank = drawHeight / (maxRanking - minRanking);

        // Invert so the lowest ranking is at the bottom
        return drawHeight - (((float) ranking - (float) minRanking) * pixelsPerRank);
    }

    /**
     * Compare functions that ignore hours/minutes etc when comparing two
     * calendar objects.
     */
    private boolean isBeforeIgnoreTime(Calendar cal1, Calendar cal2) {
        // True when cal1's date is earlier: an earlier year, an earlier month in the same year, or
        // an earlier day in the same month; the <= checks stop a later month or year from passing
        // on the day alone.
        return  cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)
                || (cal1.get(Calendar.MONTH) < cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) <= cal2.get(Calendar.YEAR))
                || (cal1.get(Calendar.DAY_OF_MONTH) < cal2.get(Calendar.DAY_OF_MONTH) && cal1.get(Calendar.MONTH) <= cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) <= cal2.get(Calendar.YEAR));
    }

    /**
     * Only the three date fields count, so both calendars must be in the same time zone for a
     * match to mean the same local day; both callers use the device zone.
     */
    private boolean isSameDayIgnoreTime(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Runs for every touch event, not only taps: the first circle within 20dp of the touch becomes
     * the bubble slot, and a touch away from all circles resets it to -1.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int boxsize = (int)Toolkit.dpToPixels(20, mContext.getResources());

        // Check if we hit any of the balls
        int i = 0, ballClicked = -1;
        for (PointF p : ballPos) {
            // Sum of the x and y distances, so the hit area is a diamond around each centre.
            // Before the first draw every centre is (0,0), so a touch near the top-left corner
            // selects slot 0, which onDraw never bubbles.
            int hit = (int)(Math.abs(event.getX() - p.x) + Math.abs(event.getY() - p.y));
            if (hit < boxsize) {
                ballClicked = i;
                break;
            }
            i++;
        }

        showBubbleFor = ballClicked;
        postInvalidate();

        return super.onTouchEvent(event);
    }
}
