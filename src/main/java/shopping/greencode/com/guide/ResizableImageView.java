/*
 * Makes an ImageView size itself to its drawable's aspect ratio. It takes one side from the
 * measure spec and derives the other from the drawable's intrinsic size, with state choosing which
 * side is fixed.
 */
package shopping.greencode.com.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ResizableImageView extends ImageView{
    /** Fill to the width (default). */
    public static final int FIL_WIDTH = 0;
    /** Fill to the height.*/
    public static final int FIL_HEIGHT = 1;

    /**
     * The constructor taking attributes leaves this at 0, which equals FIL_WIDTH.
     */
    int state;

    public ResizableImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ResizableImageView(Context ctx) {
        super(ctx);
        state = FIL_WIDTH;
    }

    public ResizableImageView(Context ctx, int el) {
        super(ctx);
        state = el;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            int width = 0;
            int height = 0;
            switch (state){
                case FIL_WIDTH: {
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    // Example: a width of 300 with a 200×100 drawable gives ceil(300·100/200) =
                    // 150; ceil rounds any fraction up.
                    height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
                    break;
                }
                case FIL_HEIGHT:{
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    width = (int) Math.ceil((float) height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
                    break;
                }
            }
            // Any state other than the two constants leaves both sides at 0.
            setMeasuredDimension(width, height);
        }
        else {
            // With no drawable there is no ratio to keep, so the default measurement applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
