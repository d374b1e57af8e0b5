/*
 * Draws a number as a row of rounded tiles, one character per tile, followed by its unit.
 * setTextAndUnit stores the full text, keeps the part before the last space in toDraw and
 * invalidates. onDraw walks toDraw: each non-comma character becomes a white glyph on a colored
 * tile, and a comma becomes a larger grey glyph squeezed between tiles. The unit is then drawn in
 * bold after the last tile.
 */
package pl.valsavio.mojlicznik.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.Utils;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;

public class ValueBgView extends View {
    String text = "";
    String toDraw = "";
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    RectF rectF = new RectF();
    Rect textBounds = new Rect();
    String unit = "kWh";
    int primaryColor;
    int zoneTextColor;
    int normalColor;

    public ValueBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        zoneTextColor = ContextCompat.getColor(context, R.color.tariff_day_color);
        normalColor = ContextCompat.getColor(context, R.color.textSecondary);
        paint.setColor(zoneTextColor);
        paint.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        // Each tile is 15 dp converted to pixels plus a third, so 20 dp wide, with a twelfth of
        // that as margin on each side.
        int textSize = Utils.dpToPx(15, getResources());
        textSize = textSize + textSize/3;
        int margin = textSize/12;
        // Tiles up to the comma use the zone color and later ones the primary color; e.g. "123,45"
        // colors "123" with zone color and "45" with primary. With no comma the index is -1, so
        // every tile is primary.
        int index = StringUtils.indexOf(text, ",");
        int offset = 0;

        for (int i = 0; i < toDraw.length(); i++) {


            if (i > index) {
                paint.setColor(primaryColor);
            } else {
                paint.setColor(zoneTextColor);
            }

            float x_nice_spaced = textSize;
            Log.e("ValueBgView", "i: "+i+" "+index);

            // toDraw is a prefix of text, so text.charAt(i) reads the same character as toDraw.
            if (!StringUtils.equals(""+text.charAt(i), ",")) {
                rectF.set(offset+margin, margin, offset+x_nice_spaced - margin, getHeight() - margin);
                offset+=x_nice_spaced;

                canvas.drawRoundRect(rectF, 10, 10, paint);
                paint.setColor(Color.WHITE);
                paint.setTextSize(rectF.height()/2);
                paint.setTextAlign(Paint.Align.CENTER);

                String textToDraw = ""+text.charAt(i);
                paint.getTextBounds(textToDraw, 0, textToDraw.length(), textBounds);
                canvas.drawText(textToDraw, rectF.centerX(), rectF.centerY()+textBounds.height()/2, paint);
            } else {
                // The comma takes only a third of a tile width, and its box is moved left by half
                // plus a third of its own width to sit in the gap between tiles.
                offset+=x_nice_spaced/3;
                rectF.set(offset+margin, margin, offset+x_nice_spaced - margin, getHeight() - margin);
                rectF.offset((-(rectF.width()/2))-rectF.width()/3, 0);
                Log.e("ValueBgView", "drawing separator " + rectF);

                paint.setColor(normalColor);
                paint.setTextSize(rectF.height()/2);
                // Doubling half the box height leaves the comma at the full tile height.
                paint.setTextSize(paint.getTextSize()*2);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.getTextBounds(",", 0, 1, textBounds);
                canvas.drawText(",", rectF.centerX(), rectF.centerY()+textBounds.height(), paint);
            }
        }

        paint.setColor(normalColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.getTextBounds(unit, 0, unit.length(), textBounds);
        // The unit starts just after the last tile, with its baseline set from the last drawn box.
        canvas.drawText(unit, offset+textBounds.width()/8, rectF.centerY()+textBounds.height(), paint);
    }

    public void setTextAndUnit(String value, String unit){
        this.text = value;
        this.unit = unit;
        // For "123,45 kWh" only "123,45" is drawn as tiles; the unit comes from the separate
        // parameter.
        this.toDraw = StringUtils.substringBeforeLast(value, " ");
        Log.e("ValueBgView", "text: "+text+" toDraw: "+toDraw);
        invalidate();
    }
}
