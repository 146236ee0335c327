/*
 * A TextView that lowers its text size one pixel at a time during measurement until the text fits
 * the width inside its padding, never going below 6 pixels.
 */
package com.evveria.mentaljanken;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextAdjusts extends TextView {

    private Paint mPaint = new Paint();
    private static final float MinTextSize = 6;

    public TextAdjusts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only once a width exists, since the fit test compares against the width
        // super.onMeasure has just set.
        if(0 < getMeasuredWidth()){
            Adjusts();
        }
    }

    // テキストフィールドの文字サイズ自動調整
    private void Adjusts(){
        float textSize = getTextSize();
        // Example: at size 20 with 100 px of room and text measuring 120 px, it tries 19, 18 and
        // so on, keeping the first size that fits, or 6 if none does.
        while(getMeasuredWidth() - getPaddingLeft() - getPaddingRight() < GetTextWidth(textSize)){
            // 現在のテキストサイズを下げつつ実測長を取得する
            textSize--;

            // 最小値を設ける
            if(textSize <= MinTextSize){
                textSize = MinTextSize;
                break;
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    // 実測長の取得
    float GetTextWidth(float size){
        // A separate Paint lets trial sizes be measured without changing the view's own size until
        // setTextSize is called.
        mPaint.setTextSize(size);
        return mPaint.measureText(getText().toString());
    }
}
