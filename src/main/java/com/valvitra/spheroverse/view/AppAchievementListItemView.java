package com.valvitra.spheroverse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.Achievement;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.model.SpheroVerseImage;

/**
 * The AppAchievementListItemView represents an app and all
 * the achievements associated with it
 */
public class AppAchievementListItemView extends FrameLayout {

    private final ImageView mIconImage;
    private final TextView mNameText;
    private final TextView mNumberText;
    private SpheroApp mApp;

    public AppAchievementListItemView(Context context) {
        this(context, null);
    }

    public AppAchievementListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.app_achievement_list_item_view, this);
        mIconImage = (ImageView) findViewById(R.id.icon_image);
        mNameText = (TextView) findViewById(R.id.app_name_text);
        mNumberText = (TextView) findViewById(R.id.number_text);
    }

    /**
     * Initializes the view with the information contained in the SpheroApp.
     * Sets the app icon, app name, number of achievements earned (NumAchievementsDone/TotalNumberOfAchievements)
     * @param app App whose information is to be set
     */
    public void setSpheroApp(SpheroApp app) {
        // Any achievement with progress of 1 or more counts as earned, so an app with 3 of 5
        // complete shows "3/5".
        mApp = app;
        setNameText(mApp.getName());
        int count = 0;
        for (Achievement achievement : mApp.getAchievements()) {
            if (achievement.getProgress() >= 1) {
                count++;
            }
        }
        setNumberOfAchievements(count, mApp.getAchievements().size());

        if (mApp.getIcon() != null) {
            // if image is found, display it in the view, otherwise, keep the default image
            float scale = getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mIconImage.getLayoutParams();
            // The request size is the icon layout width times the display density, e.g. width 48
            // at density 2 asks for a 96 by 96 image.
            int size = (int)(lp.width * scale);
            SpheroVerseImage image = mApp.getIcon();
            // The listener is set before requestImage, since the delivered bitmap reaches this
            // view only through it.
            image.setListener(new SpheroVerseImage.BitmapDeliveredListener() {
                @Override
                public void onBitmapDelivered(Bitmap imageBitmap) {
                    setIconBitmap(imageBitmap);
                }
            });
            image.requestImage(size, size);
        }

    }

    /**
     * Sets the icon image to the specified bitmap, drawn rotated over the icon base
     * @param bitmap the icon bitmap; it is recycled by this method
     */
    public void setIconBitmap(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // Scale the background to the size of the icon
        Bitmap background_bitmap_original = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.app_icon_base);
        // The base is scaled to the icon's own size so that drawing it at 0,0 fills the whole
        // canvas.
        Bitmap background_bitmap = Bitmap.createScaledBitmap(background_bitmap_original, bitmap.getWidth(), bitmap.getHeight(), true);

        // Release the original background bitmap, unless createScaledBitmap returned it unscaled
        if (background_bitmap != background_bitmap_original) {
            background_bitmap_original.recycle();
        }

        // ARGB_8888 keeps an alpha channel, so transparent parts of the base and the tilted icon
        // stay transparent.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // This is the bitmap that we will draw everything to
        Bitmap canvas_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);

        Canvas canvas = new Canvas(canvas_bitmap);
        Matrix matrix = new Matrix();

        // Rotating the camera 35 degrees about Y gives the icon a perspective tilt; the resulting
        // matrix pivots at the origin.
        Camera camera = new Camera();
        camera.rotateY(35);
        camera.getMatrix(matrix);

        // Center of the icon
        float center_x = bitmap.getWidth() / 2.0f;
        float center_y = bitmap.getHeight() / 2.0f;

        // Translate x and y
        matrix.preTranslate(-center_x, -center_y);
        // After the 0.8 scale this translation puts the center back, with x shifted by 10%: width
        // 100 gives 50/0.8*1.1 = 68.75, times 0.8 = 55.
        matrix.postTranslate(center_x/0.8f*1.1f, center_y/0.8f);
        matrix.postScale(0.8f, 0.8f);

        // Draw the background into the canvas
        canvas.drawBitmap(background_bitmap, 0, 0, paint);

        // Draw the icon over the background
        canvas.drawBitmap(bitmap, matrix, paint);

        // The base pixels are already copied into canvas_bitmap, so it can be released.
        background_bitmap.recycle();

        // Release the delivered icon bitmap
        bitmap.recycle();

        // Create a drawable from the bitmap and set it on the icon image view
        BitmapDrawable drawable = new BitmapDrawable(canvas_bitmap);
        mIconImage.setImageDrawable(drawable);
    }

    /**
     * Sets the app name to the specified text
     * @param text the app name
     */
    public void setNameText(String text) {
        mNameText.setText(text);
    }

    /**
     * Sets the number of achievements to the specified values, displaying the progress like this:
     * number/max
     * @param number the number of earned achievements
     * @param max the total number of achievements
     */
    public void setNumberOfAchievements(int number, int max) {
        String achievements_text = String.valueOf(number) + "/" + String.valueOf(max);
        mNumberText.setText(achievements_text);
    }

    /**
     * Clears all the text and the image from the view
     */
    public void clearView() {
        mIconImage.setImageDrawable(null);
        mNameText.setText(null);
        mNumberText.setText(null);
    }
}
