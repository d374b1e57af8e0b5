/*
 * Horizontal bar that shows how consumption splits across tariff zones. setResponse adds up each
 * MainChart's per-zone values into result, keyed by zone index in insertion order, with the grand
 * total in sum, then invalidates. onDraw, run through Safety.doRun, paints a rounded background in
 * the top half of the view, then one rectangle per zone whose width is that zone's share of sum,
 * then labels from 0 to 100 along the bottom edge and divider lines every fifth of the width.
 */
package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.utils.Safety;

public class UsageBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint paintUnused= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final int bgColor;
    private final int textColor;
    private final int greenColor;
    private final RectF rectF = new RectF();

    private final HashMap<Integer, Float> result = new LinkedHashMap<>();
    List<Zone> zones;
    private float sum = 0;

    public UsageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(new TextView(context).getTextSize()*2/3);
        textColor = ContextCompat.getColor(context, R.color.md_grey_600);
        bgColor = ContextCompat.getColor(context, R.color.bg);
        greenColor = ContextCompat.getColor(context, R.color.alert_btn_color);
        paintUnused.setColor(textColor);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                // The bar fills the top half of the view; the bottom half is left for the labels
                // drawn at getHeight().
                rectF.set(0,0, getWidth(), getHeight()*2/4);
                paint.setColor(greenColor);
                // With no total or no zones the whole bar uses the grey unused paint instead of
                // the green one.
                if (sum == 0 || zones== null || zones.isEmpty()) canvas.drawRoundRect(rectF, 5,5, paintUnused);
                else canvas.drawRoundRect(rectF, 5,5, paint);

                if (zones == null) return;

                float segmentX = 0;

                for (Zone zone : zones) {
                    float value = 0;
                    if (result.get(zone.getIndex())!=null) {value =  result.get(zone.getIndex());}
                    // Segment width is proportional to the zone's share; with width 500, sum 40
                    // and a value of 10, it is 125 px.
                    float currentWidth =  value * getWidth()/sum;
                    // Zone indexes other than 0, 1 and 2 keep the zone1 color.
                    int color = ContextCompat.getColor(getContext(), R.color.zone1);

                    switch (zone.getIndex()) {

                        case 0:
                            color = ContextCompat.getColor(getContext(), R.color.zone1);
                            break;
                        case 1:
                            color = ContextCompat.getColor(getContext(), R.color.zone2);
                            break;
                        case 2:
                            color = ContextCompat.getColor(getContext(), R.color.zone3);
                            break;
                    }

                    rectF.set(segmentX, 0, segmentX+currentWidth, getHeight()*2/4);
                    Log.d("UsageBar", "run: sum= "+sum+" "+value);
                    if (value == 0) {
                        Log.d("UsageBar", "run: drawing unused");
                        canvas.drawRect(rectF, paintUnused);
                    } else {
                        Log.d("UsageBar", "run: drawing used");
                        paint.setColor(color);
                        canvas.drawRect(rectF, paint);
                    }

                    // Segments are laid end to end from the left, in the order of zones.
                    segmentX+=currentWidth;
                }

                paint.setColor(textColor);
                paint.setTextAlign(Paint.Align.CENTER);
                // With centered alignment, shifting by half the glyph width makes "0" start at the
                // left edge; "100" is shifted the other way to end at the right edge.
                float x_0 = paint.measureText("0",0,1)/2;
                canvas.drawText(String.valueOf(0), x_0, getHeight(), paint);
                canvas.drawText(String.valueOf(20), getWidth()/5, getHeight(), paint);
                canvas.drawText(String.valueOf(40), getWidth()*4/10, getHeight(), paint);
                canvas.drawText(String.valueOf(60), getWidth()/10*6, getHeight(), paint);
                canvas.drawText(String.valueOf(80), getWidth()/10*8, getHeight(), paint);
                float xloc_100= paint.measureText("100",0,3)/2;
                canvas.drawText(String.valueOf(100), getWidth() - xloc_100, getHeight(), paint);

                paint.setColor(bgColor);
                // rectF still holds the last segment, whose top and bottom match the bar, so the
                // dividers span its full height.
                canvas.drawLine(getWidth()/5, rectF.top, getWidth()/5, rectF.bottom, paint);
                canvas.drawLine(getWidth()*4/10, rectF.top, getWidth()*4/10, rectF.bottom, paint);
                canvas.drawLine(getWidth()/10*6, rectF.top, getWidth()/10*6, rectF.bottom, paint);
                canvas.drawLine(getWidth()/10*8, rectF.top, getWidth()/10*8, rectF.bottom, paint);
            }
        });
    }

    /**
     * The i-th value of each MainChart is credited to zones.get(i), and values for the same zone
     * index are added across all charts. The map and sum are reset first, so each call replaces
     * earlier totals.
     */
    public void setResponse(List<Zone> zones, List<MainChart> response) {
        result.clear();
        this.zones = zones;
        sum = 0;
        for (MainChart mainChart : response) {
            for (int i = 0; i < mainChart.getZones().size(); i++) {

                // Any exception for one entry, such as more values than zones, skips only that
                // entry, leaving it out of both the map and the sum.
                try {
                    Zone zone = zones.get(i);
                    double value = mainChart.getZones().get(i);


                    if (result.containsKey(zone.getIndex())) {
                        float previousZoneVal = result.get(zone.getIndex());
                        result.put(zone.getIndex(), (float) (previousZoneVal + value));
                    } else result.put(zone.getIndex(), (float) value);

                    sum += value;
                } catch (Throwable ignored) {}
            }
        }
        invalidate();
    }

    /**
     * Returns the live map, which the next setResponse clears and refills.
     */
    public HashMap<Integer, Float> getResults() {
        return result;
    }

    public float getSum() {
        return sum;
    }
}
