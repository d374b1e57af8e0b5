/*
 * Draws meter readings from a Response as a bar chart in a custom View, with stacked zone bars per
 * time slot, an optional second series beside them when energyType is WYTWORZONA_ODDANA, and a
 * stepped comparison line. setMainChart clears all earlier state and fills ordered maps keyed by
 * hour, weekday, day of month or month. Each visible draw then runs a fixed pipeline: the value
 * scale, the grid and pixel lookups, the bars, the unit, and a popup for a tapped bar. Bar
 * rectangles and marker events go to the default EventBus, and max and startXAxis are shared with
 * an AlertView. Touch input only records the press and detects wide horizontal swipes.
 */
package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pl.valsavio.mojlicznik.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.adapter.ChartPopupAdapter;
import pl.valsavio.mojlicznik.api.model.chartdata.ComparisonChart;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.MarkersViewReset;
import pl.valsavio.mojlicznik.utils.RedrawMarkersView;

import timber.log.Timber;

public class ValsavioChart extends View implements GestureDetector.OnGestureListener {

    public static final String TAG = ValsavioChart.class.getName();

    /**
     * Wrapper.value gets this number when a zone's copy reading is exactly 0. The zone then still
     * gets a pixel entry and tappable bounds, while realValue keeps the 0 so the bar is drawn flat
     * and the popup shows 0. calculateNiceScale also uses it as the scale top when no zone is
     * positive but some copy entry exists.
     */
    private static final float ZERO_READING_FAKE_VALUE = 1.0f;
    public boolean needsDraw;
    /**
     * Bars whose centre lies strictly between these two x positions are drawn opaque and the rest
     * at alpha 130, outside the first draw. setMainChart puts both at -10000, and both negative
     * means every bar is opaque.
     */
    public float xRangeLeft, xRangeRight;

    /**
     * Stored by handleChartValues and read later by checkNegativeValues and for the popup's
     * precision.
     */
    Response response;
    /**
     * The x axis and grid lines span startXAxis to stopXAxis, both set by prepareChart.
     * lastLabelHeight is the pixel height from the baseline to the niceMax tick and converts
     * values to pixels. handleWidth is set in drawBars to labelsPadding / 14.
     */
    float startXAxis, stopXAxis, lastLabelHeight, handleWidth;
    Paint paint, handlePaint, dashLinePaint, barPaint, comparisonPaint;
    NiceScale niceScale;
    Path dashPath;
    Bitmap markerLeft, markerRight;
    /**
     * X axis labels, keyed by the zero-based bar counter: 0..6 for WEEK charts and 0..11 for YEAR
     * charts, filled in the constructor.
     */
    HashMap<Integer, String> days;
    ValsavioChartSwipeListener valsavioChartSwipeListener;
    HashMap<Integer, String> months;
    PopupWindow popupWindow;
    private RecyclerItemClickListener popupItemClickListener;
    EnergyType energyType;
    /**
     * Null when the response carries no sub chart. Otherwise it uses the same slot keys and
     * per-zone wrapper lists as mainData.
     */
    private LinkedHashMap<Float, List<Wrapper>> subchart = null;
    /**
     * Slot key to one wrapper per zone. Insertion order decides left-to-right position, and the
     * default entries that are put first keep calendar order because a LinkedHashMap keeps a key's
     * position when its value is replaced.
     */
    private LinkedHashMap<Float, List<Wrapper>> mainData = new LinkedHashMap<>();
    /**
     * Slot key to absolute comparison value, using the same slot numbering as mainData.
     */
    private LinkedHashMap<Float, Float> comparisonData = new LinkedHashMap<>();
    /**
     * Value to pixel top (y). Keyed by value, not slot, so wrappers with equal values share one
     * entry. The two maps below do the same for the sub chart and the comparison line.
     */
    private LinkedHashMap<Float, Float> yDimensions = new LinkedHashMap<>();
    private LinkedHashMap<Float, Float> yDimensionsSubChart = new LinkedHashMap<>();
    private LinkedHashMap<Float, Float> comparisonYDimensions = new LinkedHashMap<>();
    int greenColor, primaryColor, estimateColor, orangeColor;
    /**
     * Set to the largest stack total the first time a positive scale is built, and back to -1 by
     * setMainChart.
     */
    float minValForAlert = -1;
    private boolean hasNegativeValue = false;
    /**
     * Pixel y of the grid tick whose value is exactly 0. drawXAxisLine and the negative-value
     * offset of bars read it.
     */
    float yAxisZeroPosition = 0f;
    private RectF bar = new RectF();
    GestureDetector gestureDetector;
    /**
     * Cached scale top. -1 means no positive scale was built yet, so for charts with positive data
     * the NiceScale is built once and reused on later draws.
     */
    float max = -1;
    /**
     * Coordinates of the last press, used as the hit point for the popup. After a popup opens they
     * move to -100 so later redraws find no bar there. downX keeps the press x for swipe
     * detection.
     */
    float lastX, lastY, downX;
    boolean firstTime = true;
    RectF barPathBounds = new RectF();
    String type;
    AlertView alertView;
    /**
     * Height of the bottom strip reserved for x labels; the bar baseline sits at getHeight() -
     * labelsPadding. Final because it is derived once from a default TextView's text size.
     */
    final float labelsPadding;

    /**
     * Builds the paints, the label maps, the colours, the reusable popup and the marker bitmaps.
     * No chart data exists until setMainChart is called.
     */
    public ValsavioChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        days = new LinkedHashMap<>();
        months = new LinkedHashMap<>();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        dashLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        comparisonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        dashPath = new Path();

        days.put(0, "Pon");

        days.put(1, "Wt");
        days.put(2, "\u015ar");
        days.put(3, "Czw");
        days.put(4, "Pt");
        days.put(5, "Sob");
        days.put(6, "Nie");


        months.put(0, "I");
        months.put(1, "II");
        months.put(2, "III");
        months.put(3, "IV");
        months.put(4, "V");
        months.put(5, "VI");
        months.put(6, "VII");
        months.put(7, "VIII");
        months.put(8, "IX");
        months.put(9, "X");
        months.put(10, "XI");
        months.put(11, "XII");

        dashLinePaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 1 px drawn and 2 px skipped, with phase 3, for the horizontal grid
        // lines.
        dashLinePaint.setPathEffect(new DashPathEffect(new float[]{1, 2}, 3));
        dashLinePaint.setColor(Color.LTGRAY);
        dashLinePaint.setStrokeWidth(2.0f);

        paint.setColor(Color.LTGRAY);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setStrokeWidth(2.0f);
        barPaint.setColor(Color.LTGRAY);
        barPaint.setTypeface(Typeface.DEFAULT);
        handlePaint.setStrokeWidth(2.5f);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valsavioChartSwipeListener = null;
        // Example: a default text size of 42 px gives labelsPadding 75.6 px and a label text size
        // of 25.2 px.
        labelsPadding = (new TextView(context)).getTextSize() * 1.8f;
        paint.setTextSize(labelsPadding / 3f);
        gestureDetector = new GestureDetector(context, this);
        setupColors(context);
        barPaint.setColor(greenColor);
        handlePaint.setColor(primaryColor);
        setupPopupWindow();
        // The scaled width of markerLeft is the left inset for bars, grid lines and the comparison
        // line throughout the drawing code.
        markerLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_left);
        markerRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_right);
    }

    /**
     * The popup is focusable (last constructor argument true) and dismisses on outside touches and
     * on any click on its content. Its content view and RecyclerView are reused for every opening.
     */
    private void setupPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chartPopupView = layoutInflater.inflate(R.layout.chart_popup, null, false);

        popupWindow = new PopupWindow(
                chartPopupView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setOnClickListener(view -> {
            popupWindow.dismiss();
        });
    }

    private void setupColors(Context context) {
        greenColor = ContextCompat.getColor(context, R.color.alert_btn_color);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        estimateColor = ContextCompat.getColor(context, R.color.estimate);
        orangeColor = ContextCompat.getColor(context, R.color.orange);
    }

    /**
     * Runs on every scale calculation. It clears the three pixel lookups so drawYAxisTexts
     * rebuilds them from current data. It reads whatever handleWidth the previous drawBars left,
     * which is 0 right after setMainChart.
     */
    private void prepareChart() {
        yDimensions.clear();
        yDimensionsSubChart.clear();
        comparisonYDimensions.clear();

        paint.setTextAlign(Paint.Align.LEFT);
        stopXAxis = getWidth() + labelsPadding - (markerLeft.getScaledWidth(markerLeft.getDensity()) - handleWidth);
        startXAxis = markerLeft.getScaledWidth(markerLeft.getDensity()) + handleWidth;
    }


    /**
     * Draws the value-0 line at yAxisZeroPosition. When no grid tick equals 0 the line keeps the
     * previous position, or y 0 after a reset.
     */
    private void drawXAxisLine(Canvas canvas) {
        Paint pathPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        pathPainter.setColor(Color.LTGRAY);
        pathPainter.setTypeface(Typeface.DEFAULT);
        pathPainter.setStrokeWidth(2.0f);
        // draw Y = 0
        canvas.drawLine(startXAxis, yAxisZeroPosition, stopXAxis, yAxisZeroPosition, pathPainter);
    }

    /**
     * Called from onDetachedFromWindow. Any error from dismissing is only logged.
     */
    public void hidePopup() {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * All drawing errors are caught and logged so a bad response cannot crash the layout pass. An
     * AlertView flagged fromReset is redrawn once afterwards so it uses the max and startXAxis
     * this draw published.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isInEditMode() || getVisibility() != VISIBLE)
            return;

        try {
            doDraw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (alertView != null && alertView.fromReset) {
            alertView.fromReset = false;
            alertView.invalidate();
        }

    }

    /**
     * The order is required. The negative flag feeds the scale; the scale feeds the grid; the grid
     * fills the pixel lookups, yAxisZeroPosition and lastLabelHeight that the bars use; the bars
     * set the bounds the popup hit test reads. drawUnit changes the text size, so it is restored
     * before the next draw.
     */
    private void doDraw(Canvas canvas) {
        checkNegativeValues();
        calculateNiceScale(canvas);
        drawYAxisTexts(canvas);
        drawBars(canvas);
        firstTime = true;
        float size = paint.getTextSize();
        drawUnit(canvas, size);
        paint.setTextSize(size);
        if (!popupWindow.isShowing())
            handlePopupWindow();
    }

    /**
     * zeros stays true unless some main wrapper's zone is above 0. zeros2 becomes true when any
     * wrapper has a non-null copy entry. Wrappers with no mainChart (the defaults) are skipped.
     */
    private void calculateNiceScale(Canvas canvas) {
        // calculate the primary values for vertical scale, i.e number of rectangles to be drawn..
        float minVal;
        boolean zeros = true;
        boolean zeros2 = false;
        for (List<Wrapper> dataWrappers : mainData.values()) {
            for (Wrapper dataWrapper : dataWrappers) {
                if (dataWrapper.mainChart != null) {
                    if (dataWrapper.mainChart.getZones() != null) {
                        for (Double z : dataWrapper.mainChart.getZones()) {
                            if (z > 0) {
                                zeros = false;
                                break;
                            }
                        }
                    }
                    if (dataWrapper.mainChart.getZonesCopy() != null) {
                        for (Double z : dataWrapper.mainChart.getZonesCopy()) {
                            if (z != null) {
                                zeros2 = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        prepareChart();

        // Every wrapper of a slot shares one mainChart, so each contributes the slot's full stack
        // total. Example: zones [2, 3] give 5, and a comparison value of 7 then makes max 7.
        float sum;
        float max = Float.MIN_VALUE;
        minVal = Float.MAX_VALUE;
        // this adjusts height of bar
        for (List<Wrapper> dataWrappers : mainData.values()) {
            for (Wrapper dataWrapper : dataWrappers) {
                if (dataWrapper.mainChart != null) {
                    sum = 0;
                    for (Double z : dataWrapper.mainChart.getZones()) {
                        sum += z;
                    }
                    if (sum >= max) {
                        max = sum;
                    }
                    if (sum < minVal) {
                        minVal = sum;
                    }
                }
            }
        }
        if (subchart != null) {
            for (List<Wrapper> dataWrappers : subchart.values()) {
                for (Wrapper dataWrapper : dataWrappers) {
                    if (dataWrapper.mainChart != null) {
                        sum = 0;
                        for (Double z : dataWrapper.mainChart.getZones()) {
                            sum += z;
                        }
                        if (sum >= max) {
                            max = sum;
                        }
                        if (sum < minVal) {
                            minVal = sum;
                        }
                    }
                }
            }
        }

        for (Float v : comparisonData.values()) {
            if (v >= max) {
                max = v;
            }
            if (v < minVal) {
                minVal = v;
            }
        }
        // With positive data the scale is built only while this.max is -1. It is raised to 1.5
        // times the alert value when that value reaches the data max, e.g. max 10 with alert 12
        // gives a 0..18 scale. Without positive data it is rebuilt on every draw, and any copy
        // entry forces the top to ZERO_READING_FAKE_VALUE.
        if (!zeros) {
            if (this.max == -1) {
                this.max = max;
                this.minValForAlert = max;
                if (alertView != null && alertView.alertValue >= this.max) {
                    this.max = alertView.alertValue * 1.5f;
                }
                // With a negative reading the scale starts at the smallest total instead of 0, so
                // part of the grid lies below zero.
                if (hasNegativeValue) {
                    if (max < 0)
                        niceScale = new NiceScale(minVal, 0);
                    else
                        niceScale = new NiceScale(minVal, this.max);

                } else {
                    niceScale = new NiceScale(0, this.max);
                }
                if (alertView != null) {
                    alertView.max = this.max;
                    alertView.startXAxis = startXAxis;
                }
            }

        } else {
            if (alertView != null && alertView.alertValue >= this.max) {
                this.max = alertView.alertValue * 1.5f;
            }
            if (zeros2)
                this.max = ZERO_READING_FAKE_VALUE;
            if (hasNegativeValue) {
                if (max < 0)
                    niceScale = new NiceScale(minVal, 0);
                else
                    niceScale = new NiceScale(minVal, this.max);
            } else {
                niceScale = new NiceScale(0, this.max);
            }
            if (alertView != null) {
                alertView.max = this.max;
                alertView.startXAxis = startXAxis;
            }
        }
    }

    /**
     * A niceMax of 0 leaves the pixel lookups empty, so drawMainChartBars then skips every bar.
     * Example: height 600 and padding 75.6 give a 524.4 px plot; niceMax 20 with spacing 5 gives 4
     * ticks of 131.1 px each.
     */
    private void drawYAxisTexts(Canvas canvas) {
        if (niceScale.getNiceMax() == 0.)
            return;
        double pixelsPerTick;
        if (hasNegativeValue)
            pixelsPerTick = (((double) getHeight() - labelsPadding) / (niceScale.getMinMaxDifference() / niceScale.getTickSpacing()));
        else
            pixelsPerTick = (((double) getHeight() - labelsPadding) / (niceScale.getNiceMax() / niceScale.getTickSpacing()));

        Rect rect;
        final float yPosHeightDivider = (float) pixelsPerTick;
        Align tmp = paint.getTextAlign();
        paint.setTextAlign(Align.RIGHT);
        float maxWidth = 0;
        boolean isInt = true;
        // The first pass measures the widest label and decides isInt. "5.0" strips to nothing
        // after the dot, but "2.5" leaves "5", so every label then keeps decimals. Ticks continue
        // to 1.5 times niceMax, and those past niceMax land above the top edge.
        for (double y = niceScale.getNiceMin();
             y <= niceScale.getNiceMax()*1.5 ;
             y = niceScale.round(y + niceScale.getTickSpacing(), 5)) {
            rect = new Rect();
            String string = String.valueOf(y);
            paint.getTextBounds(string, 0, string.length(), rect);
            if (rect.width() > maxWidth)
                maxWidth = rect.width();
            if (!StringUtils.strip(StringUtils.substringAfter(String.valueOf(y), "."), "0").isEmpty()) {
                isInt = false;
            }
        }
        int tickIndex = 0;
        for (double y = niceScale.getNiceMin();
             y <= niceScale.getNiceMax()*1.5 ;
             y = niceScale.round(y + niceScale.getTickSpacing(), 5), tickIndex++) {

            rect = new Rect();

            // Formats with nine decimals in the default locale, strips trailing zeros, then pads
            // to two decimals for either separator. For example 2.5 becomes "2.50" and 5.0 becomes
            // "5.00". When every tick is whole the zeros and separator are stripped again, giving
            // "5".
            String s = StringUtils.stripEnd(String.format(Locale.getDefault(), "%.9f", y),"0");
            if(s.endsWith(","))
                s += "00";
            if(StringUtils.substringAfter(s,",").length() == 1)
                s += "0";
            if(s.endsWith("."))
                s += "00";
            if(StringUtils.substringAfter(s,".").length() == 1)
                s += "0";
            if(isInt)
                s = StringUtils.stripEnd(StringUtils.stripEnd(StringUtils.stripEnd(s, "0"), "."), ",");
            paint.getTextBounds(s, 0, s.length(), rect);
            dashPath.reset();
            // The tick sits tickIndex steps above the baseline, which is getHeight() - labelsPadding.
            float tickY = (getHeight() - labelsPadding) - (tickIndex * yPosHeightDivider);

            // Exact equality, so lastLabelHeight keeps its old value when rounding never lands on
            // niceMax. In the example above it is 4 × 131.1 = 524.4.
            if (y == niceScale.getNiceMax())
                lastLabelHeight = (getHeight() - labelsPadding) - tickY;
            // draw text
            float areaWidth = maxWidth - maxWidth / 10f;

            // Right-aligned at 90% of the widest label width and centred vertically on the tick.
            canvas.drawText(s, areaWidth, tickY + (rect.height() / 2f), paint);
            // draw dashed line
            dashPath.moveTo(startXAxis, tickY);
            dashPath.lineTo(stopXAxis, tickY);
            canvas.drawPath(dashPath, dashLinePaint);

            storeYAxisZeroPosition(y, tickY);

        }
        paint.setTextAlign(tmp);

        // Turns each value into a pixel top: base - value × lastLabelHeight / niceMax. Example:
        // value 5, height 524.4, niceMax 20 gives 131.1 up, so top y = 393.3 for a 600 px view.
        // With negative data, negative values are scaled against 1.52 × |niceMin| and positive
        // ones shrink to 0.3 of the normal height.
        for (Map.Entry<Float, List<Wrapper>> entry : mainData.entrySet()) {
            for (Wrapper wrapper : entry.getValue()) {
                final Float val = wrapper.value;
                float yPosUp;
                if (hasNegativeValue) {
                    if (wrapper.value < 0 || (wrapper.realValue != null && wrapper.realValue < 0))
                        yPosUp = (float) ((val * lastLabelHeight) / (Math.abs(niceScale.getNiceMin()*1.52)));
                    else
                        yPosUp = (float) (((val * lastLabelHeight) / (niceScale.getNiceMax()))*.3);
                } else
                    yPosUp = (float) ((val * lastLabelHeight) / (niceScale.getNiceMax()));
                yDimensions.put(val,
                        (getHeight() - labelsPadding)
                                - (yPosUp)
                );
            }
        }
        // Sub chart and comparison values always use the non-negative formula, whatever
        // hasNegativeValue is.
        if (subchart != null) {
            for (Map.Entry<Float, List<Wrapper>> entry : subchart.entrySet()) {
                for (Wrapper wrapper : entry.getValue()) {
                    final Float val = wrapper.value;
                    float yPosUp = (float) ((val * lastLabelHeight) / (niceScale.getNiceMax()));
                    yDimensionsSubChart.put(val,
                            (getHeight() - labelsPadding)
                                    - (yPosUp)
                    );
                }
            }
        }

        for (Map.Entry<Float, Float> entry : comparisonData.entrySet()) {
            final Float val = entry.getValue();
            float yPosUp = (float) ((val * lastLabelHeight) / (niceScale.getNiceMax()));
            comparisonYDimensions.put(val,
                    (getHeight() - labelsPadding)
                            - yPosUp
            );
        }
    }

    /**
     * Finds the first drawn bar whose rectangle contains lastX at 2 px above the baseline. Only x
     * decides the hit, so a tap anywhere in a bar's column counts. Bars with value 0 never get
     * bounds and cannot be hit. The popup lists every zone wrapper of the hit slot.
     */
    private void handlePopupWindow() {
        for (List<Wrapper> dataWrappers : mainData.values()) {
            for (Wrapper dataWrapper : dataWrappers) {
                if (dataWrapper.bounds == null)
                    continue;
                barPathBounds.set(dataWrapper.bounds);
                if (barPathBounds.contains(lastX, getHeight() - labelsPadding - 2)) {
                    final float popupPositionX = barPathBounds.centerX();
                    List<ChartPopupAdapter.ChartPopupItem> popupItems = new ArrayList<>();
                    for (ValsavioChart.Wrapper wrapper : dataWrappers) {
                        popupItems.add(getChartPopupItem(wrapper));
                    }
                    if (energyType == EnergyType.WYTWORZONA_ODDANA && subchart != null) {
                        for (List<Wrapper> subWrappers : subchart.values()) {
                            for (Wrapper subWrapper : subWrappers) {
                                if (subWrapper.zone == dataWrapper.zone) {
                                    if (Objects.equals(subWrapper.mainChart.getTm(), dataWrapper.mainChart.getTm())) {
                                    }
                                }
                            }
                        }
                    }
                    // The content view and its RecyclerView are reused, so each opening replaces
                    // the item touch listener of the one before.
                    RecyclerView recyclerView = popupWindow.getContentView().findViewById(R.id.list);
                    // A new layout manager and adapter are built for each opening, so the list
                    // always matches the hit slot's zones.
                    LinearLayoutManager llm = new LinearLayoutManager(getContext());
                    llm.setAutoMeasureEnabled(true);
                    recyclerView.setLayoutManager(llm);
                    recyclerView.setAdapter(new ChartPopupAdapter(popupItems, getContext(), energyType));
                    recyclerView.removeOnItemTouchListener(popupItemClickListener);
                    recyclerView.addOnItemTouchListener(popupItemClickListener =
                            new RecyclerItemClickListener(getContext(), (view, position) -> popupWindow.dismiss())
                    );
                    // The content height is known only after layout. The posted update therefore
                    // moves the popup above the anchor by its measured height plus the label
                    // strip, and the showAtLocation below gives the first position.
                    popupWindow.getContentView().post(() -> {
                        popupWindow.update(ValsavioChart.this,
                                (int) popupPositionX,
                                -popupWindow.getContentView().getHeight() - ((int) labelsPadding),
                                popupWindow.getWidth(),
                                popupWindow.getHeight()
                        );
                    });
                    popupWindow.showAtLocation(ValsavioChart.this, Gravity.NO_GRAVITY, (int) popupPositionX, getHeight() - (int) labelsPadding);
                    // Moving the press point off-screen stops later draws from reopening the
                    // popup. It also makes the outer loop's remaining slots miss, since break
                    // leaves only the inner loop.
                    lastX = -100;
                    lastY = -100;
                    break;
                }
            }
        }
    }

    /**
     * tm holds epoch milliseconds. The slot label is chosen by Utils.DATE_TYPE from four formats
     * and is null for any other type. A zero reading that was stored as the substituted value
     * shows its real 0, and every other wrapper shows its value.
     */
    private ChartPopupAdapter.ChartPopupItem getChartPopupItem(ValsavioChart.Wrapper wrapper) {
        String key = wrapper.mainChart.getTm();
        DateTime time = new DateTime(Long.valueOf(key));
        HashMap<String, String> labelByDateType = new HashMap<>();
        labelByDateType.put("DAY", "godzina " + time.getHourOfDay());
        labelByDateType.put("WEEK", time.getDayOfMonth() + " " + Utils.translateMonthName(time.getMonthOfYear()));
        labelByDateType.put("MONTH", time.getDayOfMonth() + " " + Utils.translateMonthName(time.getMonthOfYear()));
        labelByDateType.put("YEAR", Utils.translateMonthName(time.getMonthOfYear()));
        float number;
        if (wrapper.value == ZERO_READING_FAKE_VALUE && wrapper.realValue != null && wrapper.realValue == 0.0f) {
            number = wrapper.realValue;
        } else {
            number = wrapper.value;
        }
        return new ChartPopupAdapter.ChartPopupItem(response.getPrecision(), wrapper.zone, wrapper.zone.getLabel(),
                labelByDateType.get(Utils.DATE_TYPE),
                number);
    }

    /**
     * Only a tick whose rounded value is exactly 0 sets the zero position.
     */
    private void storeYAxisZeroPosition(double y, float tickY) {
        if (y == 0) {
            try {
                this.yAxisZeroPosition = tickY;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * The unit text is measured at the current size but drawn at 1.4 times that size. The measured
     * width and height set its x and its distance above the bottom edge.
     */
    private void drawUnit(Canvas canvas, float size) {
        String unit;
        if (energyType == null)
            unit = "";
        else
            unit = energyType.energyUnit;
        Rect rect = new Rect();
        paint.getTextBounds(unit, 0, unit.length(), rect);
        paint.setTextSize(size * 1.4f);
        canvas.drawText(unit, rect.width(),
                getHeight() - rect.height(), paint);

    }

    /**
     * Dismisses the popup so it is not left showing after the chart leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hidePopup();
    }

    /**
     * Posts ClearMarkerView first and RedrawMarkersView after the bars, so listeners rebuild
     * markers from the rectangles and FillMarkerView events posted in between. Example: width
     * 1080, marker 40, handle 5.4, padding 75.6 and 12 slots give a pitch of 82.4 px and a bar
     * width of 44.2 px, halved when sub chart bars are drawn.
     */
    private void drawBars(Canvas canvas) {
        float barWidth;
        float spaceBetween;
        boolean hasSubChartBars = false;
        EventBus bus = EventBus.getDefault();
        bus.post(new ClearMarkersView());
        int count = Math.max(comparisonData.size(), mainData.size());

        spaceBetween = (getWidth() - markerLeft.getScaledWidth(canvas) - handleWidth - markerLeft.getScaledWidth(canvas) - handleWidth);
        spaceBetween /= count;

        // draw main bars
        barWidth = (getWidth() - labelsPadding - labelsPadding - markerLeft.getScaledWidth(canvas) - handleWidth);
        barWidth /= count;
        barWidth = (barWidth * 3) / 5;

        // Assigned after the widths above were computed, so those use the handleWidth from the
        // previous draw, which is 0 after setMainChart.
        handleWidth = labelsPadding / 14;
        if (energyType == EnergyType.WYTWORZONA_ODDANA) {
            if (this.subchart != null && !this.subchart.isEmpty()) {
                barWidth /= 2;
                hasSubChartBars = true;
            }
        }
        drawXAxisLine(canvas);
        drawMainChartBars(canvas, spaceBetween, barWidth);
        if (hasSubChartBars)
            drawSubChartBars(canvas, spaceBetween, barWidth);
        bus.post(new RedrawMarkersView());

        handleComparisonData(canvas, spaceBetween, barWidth);

    }

    /**
     * Draws the comparison series as a stepped line. Each slot gets a 4 px tall segment at its
     * value's y, one slot pitch wide and centred on the slot's bar position. The first segment
     * starts a quarter pitch left of centre. Vertical 5 px connectors join consecutive levels at
     * left borders, and the right border of the second-to-last slot joins the last one.
     */
    private void handleComparisonData(Canvas canvas, float spaceBetween, float barWidth) {
        barPaint.setColor(primaryColor);

        float usePosX;
        LinkedList linkedList = new LinkedList(comparisonData.values());
        boolean first = true;
        float cur_comparisonVal;
        int i = 0;
        for (Object o : linkedList) {

            cur_comparisonVal = (float) o;

            usePosX = markerLeft.getScaledWidth(markerLeft.getDensity()) + handleWidth + (i * spaceBetween);
            // Looked up by value, so repeated comparison values share one pixel top.
            float changeY = comparisonYDimensions.get(cur_comparisonVal);

            bar.set(usePosX, changeY, usePosX + barWidth, getHeight() - labelsPadding);
            EventBus.getDefault().post(bar);
            float halfSpace = (spaceBetween / 2);

            float leftBorderX, rightBorderX;
            leftBorderX = this.bar.centerX() - ((halfSpace));
            rightBorderX = this.bar.centerX() + (halfSpace);

            comparisonPaint.setColor(primaryColor);
            comparisonPaint.setStyle(Paint.Style.FILL);
            RectF rect = new RectF();
            if (first) {
                rect.set(bar.centerX() - (halfSpace / 2), (changeY - 2f), rightBorderX + 2.5f, changeY + 2);
                first = false;
            } else
                rect.set(leftBorderX - 2.5f, changeY - 2f, rightBorderX + 2.5f, changeY + 2);

            canvas.drawRect(rect, comparisonPaint);

            RectF vRect = new RectF();
            float lastY, nextY;
            // Only interior indices draw connectors, so a series of two values gets none.
            if (i > 0 && i < comparisonData.size() - 1) {
                lastY = comparisonYDimensions.get(linkedList.get(i - 1));
                nextY = comparisonYDimensions.get(linkedList.get(i + 1));
                if (i + 1 == comparisonData.size() - 1) {
                    vRect.set(rightBorderX - 2.5f, Math.min(changeY, nextY), rightBorderX + 2.5f, Math.max(changeY, nextY));
                    canvas.drawRect(vRect, comparisonPaint);
                }

                vRect.set(leftBorderX - 2.5f, Math.min(changeY, lastY), leftBorderX + 2.5f, Math.max(changeY, lastY));
                canvas.drawRect(vRect, comparisonPaint);
            }

            i++;
        }
    }

    /**
     * Each map entry is one slot, and counter gives its x as markerLeft width + handleWidth +
     * counter × pitch. Zones are drawn in zone index order; a sort failure is only logged and the
     * list is drawn as it stands. A value missing from yDimensions skips that zone.
     */
    private void drawMainChartBars(Canvas canvas, float spaceBetween, float barWidth) {
        int counter = 0;
        int stackIndex;
        int color;
        float usePosX;
        float yPosUp;
        for (Map.Entry<Float, List<Wrapper>> entry : mainData.entrySet()) {
            stackIndex = 0;
            List<Wrapper> zonesList = entry.getValue();
            try {
                Collections.sort(zonesList, (wrapper, t1) -> ObjectUtils.compare(wrapper.zone.getIndex(), t1.zone.getIndex()));
            } catch (Throwable t) {
                t.printStackTrace();
            }

            for (Wrapper e : zonesList) {
                // Update x position based on bar width and space between bars
                usePosX = (markerLeft.getScaledWidth(markerLeft.getDensity()) + handleWidth + (counter * spaceBetween));
                Float barTop = yDimensions.get(e.value);
                if (barTop == null)
                    continue;
                yPosUp = barTop;
                // A zero reading draws a rectangle of zero height at the baseline. Because its
                // value is the substituted 1.0, it still gets bounds below and can be tapped.
                if (e.realValue != null && e.realValue == 0f) {
                    bar.set(usePosX, getHeight() - labelsPadding, usePosX + barWidth, getHeight() - labelsPadding);
                } else {
                    // With negative data the bar is not stacked. It is lifted by the
                    // baseline-to-zero distance so its bottom sits on the zero line.
                    if (hasNegativeValue) {
                        bar.set(usePosX, yPosUp, usePosX + barWidth,
                                getHeight() - labelsPadding);
                        bar.offset(
                                0,
                                -(getHeight() - yAxisZeroPosition - labelsPadding));
                    }
                    else
                        bar.set(usePosX, yPosUp, usePosX + barWidth,
                            getHeight() - labelsPadding);
                }
                EventBus bus = EventBus.getDefault();
                bus.post(bar);
                if (!hasNegativeValue) {
                    // Each zone is raised by the heights of the zones before it in the sorted
                    // list, skipping zero readings. Example: niceMax 10 on a 500 px plot, zone 0 =
                    // 3 and zone 1 = 2 gives zone 1 the span from base-250 to base-150.
                    if (stackIndex > 0) {
                        // stack the bar on top of the zones drawn before it
                        for (int j = 0; j < stackIndex; j++) {
                            Wrapper lowerZone = zonesList.get(j);
                            if (lowerZone.realValue != null && lowerZone.realValue == 0f)
                                continue;
                            float lastTotal = yDimensions.get(lowerZone.value);
                            RectF rect1 = new RectF();
                            rect1.set(usePosX, lastTotal, usePosX + barWidth, getHeight() - labelsPadding);
                            bar.offset(0, -rect1.height());
                        }
                    }
                }
                stackIndex++;
                boolean isFullyOpaque = false;
                // Outside the first draw, a bar centred inside the highlight range ends opaque and
                // one outside it ends translucent, because the flag is inverted after the range
                // test.
                if (firstTime) {
                    isFullyOpaque = true;
                    barPaint.setColor(greenColor);
                } else {
                    if (bar.centerX() > xRangeLeft && bar.centerX() < xRangeRight) {
                    } else {
                        barPaint.setColor(greenColor);
                        isFullyOpaque = true;
                    }
                    isFullyOpaque = !isFullyOpaque;
                }

                // Bounds are copied after stacking, so the popup hit test uses the drawn position.
                // Zero-value zones are neither drawn nor hittable, but still get an x label.
                if (e.value != 0) {
                    color = calculateColor(e);
                    e.bounds = new RectF(bar);
                    if (xRangeLeft < 0 && xRangeRight < 0)
                        isFullyOpaque = true;
                    if (isFullyOpaque)
                        barPaint.setColor(color);
                    else
                        barPaint.setColor(Utils.getColorWithAlpha(color, 130.0f));
                    // draw main chart's data
                    canvas.drawRect(bar, barPaint);

                }

                // FillMarkerView carries the bar's left and right x positions in the wrappers'
                // value field.
                drawXAxisTexts(canvas, counter, e);
                if (e.mainChart != null) {
                    bus.post(new FillMarkerView(
                            new Wrapper(e.mainChart, bar.left),
                            new Wrapper(e.mainChart, bar.right),
                            new Wrapper(e.mainChart, bar.right)
                    ));
                }
            }
            counter++;
        }
    }

    /**
     * A negative reading always draws orange. Zone indexes 0 to 2 use a full colour when the chart
     * is complete and a light one otherwise, any other index gets the full zone1 colour, and an
     * estimate switches to estimateColor.
     */
    private int calculateColor(Wrapper e) {
        int color;
        int index = e.zone.getIndex();
        color = ContextCompat.getColor(getContext(), R.color.zone1);

        if (e.realValue != null && e.realValue < 0) {
            color = ContextCompat.getColor(getContext(), R.color.orange);
            return color;
        }

        boolean complete = e.mainChart.isComplete();

        switch (index) {
            case 0:
                color = complete ?
                        ContextCompat.getColor(getContext(), R.color.zone1) :
                        ContextCompat.getColor(getContext(), R.color.zone1_light);

                break;
            case 1:
                color = complete ?
                        ContextCompat.getColor(getContext(), R.color.zone2) :
                        ContextCompat.getColor(getContext(), R.color.zone2_light);

                break;
            case 2:
                color = complete ?
                        ContextCompat.getColor(getContext(), R.color.zone3) :
                        ContextCompat.getColor(getContext(), R.color.zone3_light);

                break;
        }
        if (e.mainChart.isEst()) {
            color = estimateColor;
        }
        return color;
    }

    /**
     * Labels sit half a marker height above the bottom edge. Each branch reads bar, so it must run
     * right after that slot's rectangle is set.
     */
    private void drawXAxisTexts(Canvas canvas, int counter, Wrapper e) {
        float showPosY = getHeight() - markerLeft.getScaledHeight(markerLeft.getDensity()) / 2f;
        switch (type) {
            case "DAY":
                drawXAxisTextDay(canvas, counter, e, showPosY);
                break;
            case "WEEK":
                drawXAxisTextWeek(canvas, counter, showPosY);
                break;
            case "YEAR":
                drawXAxisTextYear(canvas, counter, showPosY);
                break;
            case "MONTH":
                drawXAxisTextsMonth(canvas, counter, e, showPosY);
                break;
        }
    }

    /**
     * Counter 0 maps to "I", so the twelve YEAR slots must be in month order.
     */
    private void drawXAxisTextYear(Canvas canvas, int counter, float showPosY) {
        if (months.containsKey(counter)) {
            paint.setTextAlign(Align.CENTER);
            canvas.drawText(months.get(counter), bar.centerX(), showPosY, paint);
        }
    }

    private void drawXAxisTextWeek(Canvas canvas, int counter, float showPosY) {
        if (days.containsKey(counter)) {
            paint.setTextAlign(Align.CENTER);
            canvas.drawText(days.get(counter), bar.centerX(), showPosY, paint);
        }
    }

    /**
     * Labels counters 0, 4, 9, 14, 19 and 22 (where counter + 1 is 1, a multiple of 5, or 23).
     * Counter 0 always shows "0" and the others show the reading's hour. A default wrapper has no
     * mainChart, so the catch falls back to counter + 1.
     */
    private void drawXAxisTextDay(Canvas canvas, int counter, Wrapper e, float showPosY) {
        try {
            DateTime dateTime = new DateTime(Long.valueOf(e.mainChart.getTm()));
            int hour = counter + 1;
            if (hour == 1 || hour % 5 == 0 || hour == 23) {
                paint.setTextAlign(Align.CENTER);
                canvas.drawText((counter == 0 ? "0" : dateTime.hourOfDay().get() + ""), bar.centerX(), showPosY, paint);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            int hour = counter + 1;
            if (hour == 1 || hour % 5 == 0 || hour == 23) {
                paint.setTextAlign(Align.CENTER);
                canvas.drawText((counter == 0 ? "0" : hour + ""), bar.centerX(), showPosY, paint);
            }
        }
    }

    /**
     * Labels day 1 and counters 4, 9, 14, 19, 24 and 29 with the reading's day of month. Default
     * wrappers fall back to counter + 1 through the catch.
     */
    private void drawXAxisTextsMonth(Canvas canvas, int counter, Wrapper e, float showPosY) {
        try {
            DateTime dateTime = new DateTime(Long.valueOf(e.mainChart.getTm()));
            int day = counter + 1;
            if (day == 1 || day % 5 == 0) {
                paint.setTextAlign(Align.CENTER);
                canvas.drawText((counter == 0 ? "1" : dateTime.dayOfMonth().get() + ""), bar.centerX(), showPosY, paint);
            }
        } catch (Throwable throwable) {
            int day = counter + 1;
            if (day == 1 || day % 5 == 0) {
                paint.setTextAlign(Align.CENTER);
                canvas.drawText((counter == 0 ? "1" : day + ""), bar.centerX(), showPosY, paint);
            }
        }
    }

    /**
     * Works like drawMainChartBars but always stacks and always colours orange. Each bar is
     * shifted right by 1.1 bar widths so it sits beside the main bar of the same slot.
     */
    private void drawSubChartBars(Canvas canvas, float spaceBetween, float barWidth) {
        float usePosX;
        int counter = 0;
        int stackIndex;
        float yPosUp;
        for (Map.Entry<Float, List<Wrapper>> entry : subchart.entrySet()) {
            stackIndex = 0;
            List<Wrapper> zonesList = entry.getValue();
            try {
                Collections.sort(zonesList, (wrapper, t1) -> ObjectUtils.compare(wrapper.zone.getIndex(), t1.zone.getIndex()));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            for (Wrapper e : zonesList) {
                // Update x position based on bar width and space between bars
                usePosX = (float) (markerLeft.getScaledWidth(markerLeft.getDensity()) + handleWidth + (counter * spaceBetween) + (barWidth * 1.1));
                Float barTop = yDimensionsSubChart.get(e.value);
                yPosUp = barTop == null ? null : barTop;


                if (e.realValue != null && e.realValue == 0f) {
                    bar.set(usePosX, getHeight() - labelsPadding, usePosX + barWidth, getHeight() - labelsPadding);
                } else {
                    bar.set(usePosX, yPosUp, usePosX + barWidth,
                            getHeight() - labelsPadding);
                }

                EventBus.getDefault().post(bar);
                if (stackIndex > 0) {
                    // stack the bar on top of the zones drawn before it
                    for (int j = 0; j < stackIndex; j++) {
                        Wrapper lowerZone = zonesList.get(j);
                        if (lowerZone.realValue != null && lowerZone.realValue == 0f)
                            continue;
                        float lastTotal = yDimensionsSubChart.get(lowerZone.value);
                        RectF rect = new RectF();
                        rect.set(usePosX, lastTotal, usePosX + barWidth, getHeight() - labelsPadding);
                        bar.offset(0, -rect.height());
                    }
                }

                stackIndex++;

                boolean isFullyOpaque = false;
                if (firstTime) {
                    isFullyOpaque = true;
                    barPaint.setColor(orangeColor);
                } else {
                    if (bar.centerX() > xRangeLeft && bar.centerX() < xRangeRight) {
                    } else {
                        barPaint.setColor(orangeColor);
                        isFullyOpaque = true;
                    }
                    isFullyOpaque = !isFullyOpaque;
                }


                if (e.value != 0) {
                    int color = ContextCompat.getColor(getContext(), R.color.orange);

                    e.bounds = new RectF(bar);
                    if (xRangeLeft < 0 && xRangeRight < 0)
                        isFullyOpaque = true;
                    if (isFullyOpaque)
                        barPaint.setColor(color);
                    else
                        barPaint.setColor(Utils.getColorWithAlpha(color, 130.0f));
                    canvas.drawRect(bar, barPaint);
                }
                if (e.mainChart != null) {
                    EventBus.getDefault().post(new FillMarkerView(
                            new Wrapper(e.mainChart, bar.left),
                            new Wrapper(e.mainChart, bar.right),
                            new Wrapper(e.mainChart, bar.right)
                    ));
                }
            }
            counter++;
        }
    }

    /**
     * Every event reaches the gesture detector for onDown and the swipe check. Returning true
     * keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        recognizeSwipe(downX, event);
        return true;
    }

    /**
     * downX is the x of onDown, kept apart from the field that an opened popup moves off-screen. A
     * swipe needs more than 600 px of horizontal travel between down and up; shorter moves count as
     * taps.
     */
    private void recognizeSwipe(float downX, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (valsavioChartSwipeListener == null)
                return;
            float currentX = event.getX();
            float difference = currentX - downX;
            if (Math.abs(difference) > 600) {
                if (downX > currentX) {
                    valsavioChartSwipeListener.swipedFromRightToLeft();
                    Timber.d("Swipe RIGHT -> LEFT, delta: " + difference);
                } else {
                    valsavioChartSwipeListener.swipedFromLeftToRight();
                    Timber.d("Swipe LEFT -> RIGHT, delta: " + difference);
                }
            }

        }
    }

    /**
     * Records the press and invalidates. The following draw then runs the popup hit test at lastX.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        lastX = e.getX();
        lastY = e.getY();
        downX = e.getX();
        invalidate();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Resets all state from any previous response before loading the new one. This includes the
     * cached scale (max = -1), the highlight range and the alert view. The days and months label
     * maps are kept.
     */
    public void setMainChart(Response response, MarkersView markersView, AlertView alertView) {
        // Fresh maps and paths replace the old ones rather than being cleared, so no earlier
        // response's data survives.
        dashPath = new Path();
        type = null;
        lastLabelHeight = handleWidth = startXAxis = stopXAxis = 0f;
        subchart = null;
        mainData = new LinkedHashMap<>();
        comparisonData = new LinkedHashMap<>();
        yDimensions = new LinkedHashMap<>();
        yDimensionsSubChart = new LinkedHashMap<>();
        comparisonYDimensions = new LinkedHashMap<>();
        hasNegativeValue = false;
        niceScale = null;
        lastX = lastY = 0;
        yAxisZeroPosition = 0f;
        bar = new RectF();
        this.alertView = alertView;
        minValForAlert = -1f;
        needsDraw = true;
        xRangeLeft = xRangeRight = -10000;
        firstTime = true;
        max = -1;
        // Markers are reset before any new rectangles are posted by the next draw.
        EventBus.getDefault().post(new MarkersViewReset());
        if (this.alertView != null) {
            alertView.valsavioChart = this;
            alertView.reset();
        }
        List<MainChart> mainCharts = response.getMainChart();
        List<MainChart> subChart = response.getSubChart();
        energyType = EnergyType.findObjectFromObisText(response.getMeterObject());
        type = response.getType();
        // At this point response still holds the previous response, because handleChartValues
        // assigns it later. doDraw calls this again before scaling.
        checkNegativeValues();
        // Without main chart data nothing is loaded and no redraw is requested.
        if (response.getMainChart() != null && !response.getMainChart().isEmpty()) {
            handleChartValues(response, mainCharts, subChart);
            invalidate();
        }
    }

    /**
     * Looks only at the main chart's zones and stops at the first value below 0. Any error is
     * logged with the flag left false.
     */
    private void checkNegativeValues() {
        try {
            hasNegativeValue = false;
            if (response == null)
                return;
            List<MainChart> mainChart = response.getMainChart();
            if (mainChart == null || mainChart.isEmpty())
                return;
            for (MainChart chart : mainChart) {
                for (Double zone : chart.getZones()) {
                    if (zone < 0) {
                        hasNegativeValue = true;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the sub chart map only when the response has a sub chart. Default slots are filled
     * first to fix slot order, then the real readings replace them by key, and the comparison
     * entries overwrite their pre-filled zeros, stored as magnitudes.
     */
    private void handleChartValues(Response response,
                                   List<MainChart> mainCharts, List<MainChart> subChart) {
        if (mainCharts == null || mainCharts.isEmpty())
            return;
        if (subChart == null)
            this.subchart = null;
        else
            this.subchart = new LinkedHashMap<>();
        this.response = response;

        mainData.clear();
        comparisonData.clear();
        yDimensions.clear();
        yDimensionsSubChart.clear();
        comparisonYDimensions.clear();
        switch (this.type) {
            case "DAY":
                handleChartValuesDay(response, mainCharts);
                break;
            case "WEEK":
                handleChartValuesWeek(response, mainCharts);
                break;
            case "MONTH":
                handleChartValuesMonth(response, mainCharts);
                break;
            case "YEAR":
                handleChartValuesYear(response, mainCharts);
                break;
        }
        // Run before the zone lists are read in the conversion steps below.
        Utils.fixNullZones(mainCharts);
        if (subChart != null)
            Utils.fixNullZones(subChart);
        handleMainChartValues(response, mainCharts);
        if (subChart != null)
            handleSubChartValues(response, subChart);
        if (response.getComparisonChart() != null) {
            for (ComparisonChart chart : response.getComparisonChart()) {
                DateTime time = new DateTime(Long.valueOf(chart.getTm()));

                switch (this.type) {
                    case "DAY":
                        comparisonData.put((float) time.getHourOfDay(), (float) Math.abs(chart.getVal()));
                        break;
                    case "WEEK":
                        comparisonData.put((float) time.getDayOfWeek(), (float) Math.abs(chart.getVal()));
                        break;
                    case "MONTH":
                        comparisonData.put((float) time.getDayOfMonth(), (float) Math.abs(chart.getVal()));
                        break;
                    case "YEAR":
                        comparisonData.put((float) time.getMonthOfYear(), (float) Math.abs(chart.getVal()));
                        break;
                }

            }
        }
    }

    /**
     * Creates twelve slots keyed 1..12 from the first reading's month field. Each holds one
     * wrapper with no chart and value 0, and comparison zeros are added only when a comparison
     * chart exists.
     */
    private void handleChartValuesYear(Response response, List<MainChart> mainCharts) {
        DateTime time = new DateTime(Long.valueOf(mainCharts.get(0).getTm()));

        int defaultVal = time.monthOfYear().getMinimumValue();
        int max = time.monthOfYear().getMaximumValue();
        for (int i = defaultVal; i <= max; i++) {
            mainData.put(Float.valueOf(i), Collections.singletonList(new Wrapper(null, 0.f)));
            if (response.getComparisonChart() != null) {
                comparisonData.put(Float.valueOf((i)), Float.valueOf(0.f));
            }
        }
    }

    /**
     * Slot keys 1 up to the first reading's month length, 28 to 31, so a month chart always shows
     * every day.
     */
    private void handleChartValuesMonth(Response response, List<MainChart> mainCharts) {
        DateTime time = new DateTime(Long.valueOf(mainCharts.get(0).getTm()));
        int defaultVal, max;
        defaultVal = time.dayOfMonth().getMinimumValue();
        max = time.dayOfMonth().getMaximumValue();
        for (int i = defaultVal; i <= max; i++) {
            mainData.put(Float.valueOf(i), Collections.singletonList(new Wrapper(null, 0.f)));
            if (response.getComparisonChart() != null)
                comparisonData.put(Float.valueOf(i), Float.valueOf(0.f));

        }
    }

    /**
     * Slot keys 1..7, using Joda's weekday numbering where Monday is 1.
     */
    private void handleChartValuesWeek(Response response, List<MainChart> mainCharts) {
        DateTime time = new DateTime(Long.valueOf(mainCharts.get(0).getTm()));
        int defaultVal, max;
        defaultVal = time.dayOfWeek().getMinimumValue();
        max = time.dayOfWeek().getMaximumValue();
        for (int i = defaultVal; i <= max; i++) {
            mainData.put(Float.valueOf(i), Collections.singletonList(new Wrapper(null, 0.f)));
            if (response.getComparisonChart() != null)
                comparisonData.put(Float.valueOf(i), Float.valueOf(0.f));

        }
    }

    /**
     * DAY charts get no default main slots, so their order follows the response. Comparison slots
     * are keyed 0..23.
     */
    private void handleChartValuesDay(Response response, List<MainChart> mainCharts) {

        DateTime time = new DateTime(Long.valueOf(mainCharts.get(0).getTm()));
        int defaultVal, max;
        defaultVal = time.hourOfDay().getMinimumValue();
        max = time.hourOfDay().getMaximumValue();
        for (int i = defaultVal; i <= max; i++) {
            if (response.getComparisonChart() != null)
                comparisonData.put(Float.valueOf(i), Float.valueOf(0.f));
        }
    }

    /**
     * Builds one wrapper per response zone. A copy entry of exactly 0 gives the substituted value
     * with realValue 0, any other non-null copy keeps realValue equal to the value, and an empty
     * or null copy leaves realValue null. Errors are logged and that zone is skipped.
     */
    private void handleMainChartValues(Response response, List<MainChart> mainCharts) {
        for (MainChart chart : mainCharts) {
            List<Double> zones = chart.getZones();
            DateTime time = new DateTime(Long.valueOf(chart.getTm()));
            List<Wrapper> wrapperList = new ArrayList<>();
            for (int i = 0; i < response.getZones().size(); i++) {
                try {
                    final float v = zones.get(i).floatValue();
                    List<Double> additionalList = chart.getZonesCopy();
                    int zonesCount = additionalList.size();
                    if (zonesCount > 0 && additionalList.get(i) != null && additionalList.get(i) == 0) {
                        wrapperList.add(new Wrapper(chart, ZERO_READING_FAKE_VALUE, 0f));
                    } else if (zonesCount > 0 && additionalList.get(i) != null) {
                        wrapperList.add(new Wrapper(chart, v, v));
                    } else {
                        wrapperList.add(new Wrapper(chart, v, null));
                    }
                    wrapperList.get(i).zone = response.getZones().get(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sorting by value then reversing puts the largest zone first; drawing later re-sorts
            // by zone index.
            Collections.sort(wrapperList);
            Collections.reverse(wrapperList);
            switch (this.type) {
                case "DAY":
                    // When the default zone's offset at that instant is exactly 2 hours, the key
                    // gets +0.1. Two readings with the same hour but different offsets then land
                    // in separate slots.
                    if (offset(time.getMillis()) == 2)
                        mainData.put((time.getHourOfDay() + 0.1f), wrapperList);
                    else
                        mainData.put((float) time.getHourOfDay(), wrapperList);
                    break;
                case "WEEK":
                    mainData.put((float) time.getDayOfWeek(), wrapperList);
                    break;
                case "MONTH":
                    mainData.put((float) time.getDayOfMonth(), wrapperList);
                    break;
                case "YEAR":
                    mainData.put((float) time.getMonthOfYear(), wrapperList);
                    break;
            }

        }
    }

    /**
     * Same conversion as handleMainChartValues for the sub chart, but only index errors are
     * caught.
     */
    private void handleSubChartValues(Response response, List<MainChart> subChart) {
        for (MainChart chart : subChart) {
            List<Double> zones = chart.getZones();
            DateTime time = new DateTime(Long.valueOf(chart.getTm()));
            List<Wrapper> wrapperList = new ArrayList<>();
            for (int i = 0; i < response.getZones().size(); i++) {
                try {
                    final float v = zones.get(i).floatValue();

                    if (chart.getZonesCopy().size() > 0 && chart.getZonesCopy().get(i) != null && chart.getZonesCopy().get(i) == 0) {
                        wrapperList.add(new Wrapper(chart, ZERO_READING_FAKE_VALUE, 0f));
                    } else if (chart.getZonesCopy().size() > 0 && chart.getZonesCopy().get(i) != null) {
                        wrapperList.add(new Wrapper(chart, v, v));
                    } else {
                        wrapperList.add(new Wrapper(chart, v, null));

                    }
                    wrapperList.get(i).zone = response.getZones().get(i);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(wrapperList);
            Collections.reverse(wrapperList);

            switch (this.type) {
                case "DAY":
                    if (offset(time.getMillis()) == 2)
                        subchart.put((time.getHourOfDay() + 0.1f), wrapperList);
                    else
                        subchart.put((float) time.getHourOfDay(), wrapperList);
                    break;
                case "WEEK":
                    subchart.put((float) time.getDayOfWeek(), wrapperList);
                    break;
                case "MONTH":
                    subchart.put((float) time.getDayOfMonth(), wrapperList);
                    break;
                case "YEAR":
                    subchart.put((float) time.getMonthOfYear(), wrapperList);
                    break;
            }
        }
    }

    /**
     * Whole hours of the default time zone's offset at the instant, truncated toward zero, e.g.
     * +5:30 gives 5.
     */
    int offset(long mm) {
        long offset = DateTimeZone.getDefault().getOffset(mm);
        return (int) (offset / DateTimeConstants.MILLIS_PER_HOUR);
    }

    public void setSwipeListener(ValsavioChartSwipeListener valsavioChartSwipeListener) {
        this.valsavioChartSwipeListener = valsavioChartSwipeListener;
    }

    /**
     * One zone of one slot: value drives the layout, realValue is the reading before substitution
     * (null if no copy existed), and bounds is the last drawn rect used for hit testing.
     */
    public static class Wrapper implements Comparable<Wrapper> {
        /**
         * value may also hold a bar x position when the wrapper is built for FillMarkerView.
         */
        Float value, realValue;
        public MainChart mainChart;
        public Zone zone;
        RectF bounds;

        public Wrapper(MainChart e, Float value) {
            this.mainChart = e;
            this.value = value;
        }

        public Wrapper(MainChart mainChart, Float value, Float realValue) {
            this(mainChart, value);
            this.realValue = realValue;
        }


        /**
         * Compares by value only, with a null value ordered first.
         */
        @Override
        public int compareTo(Wrapper wrapper) {
            return ObjectUtils.compare(value, wrapper.value);
        }

        /**
         * Prints the zones of mainChart, so it needs a non-null mainChart.
         */
        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(mainChart.getZones());
        }

        /**
         * Equality uses mainChart, value and zone, and ignores realValue and bounds; hashCode uses
         * the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Wrapper wrapper = (Wrapper) o;

            if (!Objects.equals(mainChart, wrapper.mainChart)) return false;
            if (!Objects.equals(value, wrapper.value)) return false;
            return Objects.equals(zone, wrapper.zone);
        }

        @Override
        public int hashCode() {
            int result = mainChart != null ? mainChart.hashCode() : 0;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            result = 31 * result + (zone != null ? zone.hashCode() : 0);
            return result;
        }
    }
}
