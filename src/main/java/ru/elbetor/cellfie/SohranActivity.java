/*
 * Shows the finished crop over a window background supplied by Obdhak and lets the user save it as
 * a PNG or send it to another app. In card mode the crop appears inside a drawn shadow frame; in
 * avatar mode it appears as a square preview with a size label. onCreate picks the source bitmap
 * from Obdhak.avatarMode and builds the whole view tree in code from Obdhak's sizes and bitmaps.
 * onStart restores the save-button state and starts a background connectivity check. A bottom
 * button toggles the save/share overlay, and the back and ad buttons are disabled while it is
 * open. pendingSave and savedFile together decide whether the file on disk is a temporary share
 * copy, deleted on hide, back and destroy, or a kept save.
 */
package ru.elbetor.cellfie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Holds the views built in createLayout as fields so the click handlers and lifecycle methods can
 * toggle them later.
 */
public class SohranActivity extends android.support.v7.app.AppCompatActivity {

//////////////////////////////////////////////////////////////////////////////////////////////////

// программа для вырезания из фото кадра для карточек,
// применения к нему фиолетового фильтра
// либо уменьшения до размеров аватарки для профиля

// здесь:
// - показ размытого кадра как фона
// - кнопка запуска активити с рекламой
// - кнопка назад
// - показ и сохранение на устройство финального изображения
// - возможность отправить файл в любое приложение (email, mesage, etc.)

//////////////////////////////////////////////////////////////////////////////////////////////////

    private View dimView;
    private FrameLayout overlayLayout;
    private ImageButton saveButton;
    private ImageView savedIcon;
    private ImageButton showOverlayButton;
    private ImageButton hideOverlayButton;
    private ImageButton backButton;
    private ImageButton adButton;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;

    /**
     * The PNG last written by saveBitmapToFile. It is null when nothing has been written or the
     * write failed. shareSavedImage reuses it instead of writing again.
     */
    private File savedFile;
    /**
     * The bitmap written to disk, chosen once in onCreate. The avatar preview on screen shows
     * Obdhak.avatarPreviewBitmap, not this one.
     */
    private Bitmap sourceBitmap;
    /**
     * True from onCreate until a kept save succeeds. While it is true, any savedFile counts as
     * temporary and is deleted by hideOverlay, onBackPressed and onDestroy. Once it is false,
     * saveBitmapToFile returns without doing anything.
     */
    private boolean pendingSave;
    /**
     * Copied from Obdhak.avatarMode in onCreate. It selects the file name pattern, the source
     * bitmap and the layout branch.
     */
    private boolean avatarMode;

    /**
     * Stores the running "fileNameNumber" counter. The editor is created once in onCreate and
     * reused for every kept save.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;



    /**
     * Writes sourceBitmap as a PNG into a cellfie folder. With keepFile true, a successful write
     * is made permanent: it is announced to the media scanner, the save button is swapped for the
     * check icon, and the name counter advances. With keepFile false (the share path), pendingSave
     * stays true, so the file is later treated as temporary. The method is synchronized on the
     * activity instance.
     */
    private synchronized void saveBitmapToFile(boolean keepFile)
    {
        // Once a kept save has cleared pendingSave, further taps on the save button write nothing.
        if (pendingSave)
        {
            File directory = null;
            FileOutputStream outStream;
            String photoSize = String.valueOf(Obdhak.avatarSize);

            // файл сохраняется на устройство для возможности
            // передачи файла в любое приложение
            int cardNumber = prefs.getInt("fileNameNumber", 0);

            // For example, avatarSize 256 and counter 3 give "avatar_256px_#3.png", and card mode
            // gives "card_#3.png". The counter only advances after a kept save, so a temporary
            // share file and the next kept save get the same name.
            String fileName;
            if (avatarMode)
                fileName = "avatar_" + photoSize + "px_#" + cardNumber + ".png";
            else
                fileName = "card_" + "#" + cardNumber + ".png";

            // Cleared first so that a failed write leaves null, which shareSavedImage and the
            // deletion checks read as no file.
            savedFile = null;
            boolean mExternalStorageAvailable;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
                mExternalStorageAvailable = true;
            else
                mExternalStorageAvailable = false;

            // Uses the public Pictures/cellfie directory when external storage is mounted,
            // otherwise a cellfie directory under the app's internal files directory. If mkdirs
            // cannot create it, opening the stream below throws and the catch sets savedFile to
            // null.
            if (mExternalStorageAvailable)
            {
                // не удаляется при удалении приложения
                // нужен тип WRITE_EXTERNAL_STORAGE
                directory = new File(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_PICTURES), "/cellfie");
                if (!directory.exists())
                    directory.mkdirs();
            }
            else
            {
                // внутреннее хранилище приложения
                directory = new File(getFilesDir(), "/cellfie");
                if (!directory.exists())
                    directory.mkdirs();
            }

            try
            {
                savedFile = new File(directory, fileName);
                outStream = new FileOutputStream(savedFile);
                sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
            }
            catch (Exception e)
            {
                // если файл не сохраняется
                savedFile = null;
            }

            // Only a successful write with keepFile true reaches this block. The media scan
            // broadcast lets gallery apps see the new file.
            if (keepFile && savedFile != null)
            {
                // сохранить файл и изменить соответствующие величины
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(savedFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                // Clearing pendingSave makes the file permanent, so it survives hideOverlay, back
                // and destroy. Obdhak.imageSaved lets onStart show the check icon again later.
                pendingSave = false;
                Obdhak.imageSaved = true;

                saveButton.setVisibility(View.INVISIBLE);
                savedIcon.setVisibility(View.VISIBLE);

                // Advancing the stored counter makes the next kept save use a new name instead of
                // overwriting this one. apply() writes the value asynchronously.
                cardNumber++;
                prefsEditor.putInt("fileNameNumber", cardNumber);
                prefsEditor.apply();
            }
        }
    }



    /**
     * Builds the root FrameLayout with a bottom row of back, ad and show/hide overlay buttons,
     * plus the main layer holding the image, the dim view and the overlay. The main layer is added
     * last, so it is drawn above the row. Its height stops above the row, which leaves those
     * buttons reachable.
     */
    private FrameLayout createLayout()
    {
        FrameLayout screenLayout = new FrameLayout(this);
        screenLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // параметры для разных разрешений ////////////////////////////////////////////////////////

        final int displayWidth = Obdhak.screenWidth;
        final int displayHeight = Obdhak.screenHeight;
        final int buttonSize = Obdhak.iconSize;
        final int statusBarHeight = Obdhak.statusBarHeight;
        final int bottomMargin = Obdhak.buttonBottomMargin;
        final float sizeKoef = Obdhak.textSize;

        // рамка вырезанного img /////////////////////////////////////////////////////////////////

        final Rect ramka = Obdhak.cropFrame;

        // основной слой, вдоль стыка с рекламой нижней только /////////////////////////////////

        final FrameLayout mainLayout = new FrameLayout(this);

        // The main layer stops above the bottom button row: displayHeight minus buttonSize,
        // statusBarHeight and a tenth of buttonSize. Example: 1920 - 160 - 40 - 16 = 1704.
        final LayoutParams mainLayoutLPs = new LayoutParams
                (displayWidth, (displayHeight - buttonSize - statusBarHeight) -
                        (int) (buttonSize * 0.1f));
        mainLayout.setLayoutParams(mainLayoutLPs);

        // изображение в мейн слое и инфо текст //////////////////////////////////////////////////


        if (avatarMode)
        {
            // изображение для аватарки


            final int imageSize = Obdhak.avatarPreviewBitmap.getWidth();
            // Centres the avatar preview horizontally in the crop frame. The vertical margin
            // reuses the horizontal one, so the preview is centred vertically only when the frame
            // is square. Example: frame width 600 and image 256 give a margin of 172 on both axes.
            final int imageMarginX = (int) ((ramka.width() - imageSize) * 0.5f);
            final int imageMarginY = imageMarginX;

            ImageView imageView = new ImageView(this);
            final LayoutParams imageLPs = new LayoutParams(imageSize, imageSize);
            imageLPs.setMargins(ramka.left + imageMarginX,
                    ramka.top + imageMarginY, 0, 0);
            imageView.setLayoutParams(imageLPs);
            imageView.setImageBitmap(Obdhak.avatarPreviewBitmap);

            /////////////////////////////////////////////////////////////////////////////////////
            ////////////////////        инфо текст             //////////////////////////////////
            /////////////////////////////////////////////////////////////////////////////////////

            final float textSize = Obdhak.textBoxUnit * 0.47f;
            // The label's width is 2.8 text units and it is centred across the display; its top
            // sits textOffsetFactor text units above the frame bottom. Example: textBoxUnit 100
            // gives textSize 47, width 131 and, on a 1080 display, marginX (1080 - 131.6) * 0.5 =
            // 474.
            final TextView infoTextPlace = new TextView(this);
            final LayoutParams avatarTextLayoutLPs = new LayoutParams
                    ((int) (textSize * 2.8f), (int) textSize);
            final int textMarginX = (int) ((displayWidth - textSize * 2.8f) * 0.5f);
            final int textMarginY = ramka.top + ramka.height() - (int) (Obdhak.textOffsetFactor * textSize);
            avatarTextLayoutLPs.setMargins(textMarginX, textMarginY, 0, 0);
            infoTextPlace.setLayoutParams(avatarTextLayoutLPs);

            infoTextPlace.setBackgroundColor(Color.argb(25, 250, 245, 233));
            infoTextPlace.setSingleLine();
            infoTextPlace.setGravity(Gravity.CENTER);
            infoTextPlace.setTextColor(Obdhak.paperColor);
            infoTextPlace.setShadowLayer(1.6f*sizeKoef, -0.3f*sizeKoef, 0.5f*sizeKoef, Obdhak.shadowColor);
            infoTextPlace.setTextSize(Obdhak.textSize);
            // Produces a label such as "256² px" from Obdhak.avatarSize and a superscript two.
            infoTextPlace.setText(String.valueOf(Obdhak.avatarSize) + "\u00B2" + " " +"px");

            mainLayout.addView(imageView);
            mainLayout.addView(infoTextPlace);
        }
        else
        {
            // The margin leaves room around the card for the drawn shadow. Example: sizeKoef 3
            // gives margin 6, so a 600x800 frame becomes a 612x818 bitmap. The extra margin at the
            // bottom covers the shadow's downward offset.
            final int margin = (int)(2.0f * sizeKoef);
            // изображение для карточки
            ImageView imageView = new ImageView(this);
            final LayoutParams imageLP = new LayoutParams(ramka.width() + margin * 2,
                    ramka.height() + margin * 3); // margin * 3 для снизу в том числе
            // The view is shifted up and left by the margin, so the card itself lines up with the
            // crop frame.
            imageLP.setMargins(ramka.left - margin, ramka.top - margin, 0, 0);
            imageView.setLayoutParams(imageLP);

            // The rectangle is drawn only for its shadow. The card bitmap is painted over it at
            // the same offset, which leaves only the shadow visible around the edges.
            RectF cadrRect = new RectF(margin, margin, ramka.width() + margin, ramka.height()+margin);
            Paint cadrPaint = new Paint();
            cadrPaint.setShadowLayer(2.0f*sizeKoef, -0.3f*sizeKoef, 0.5f*sizeKoef, Obdhak.shadowColor);
            Bitmap forCanvas = Bitmap.createBitmap(ramka.width() + margin * 2, ramka.height() + margin * 3,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(forCanvas);
            canvas.drawRect(cadrRect, cadrPaint);
            canvas.drawBitmap(Obdhak.cardBitmap, margin, margin, null);

            imageView.setImageBitmap(forCanvas);
            mainLayout.addView(imageView);
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////       view затенение            ////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////

        dimView = new View(this);
        // Shares mainLayoutLPs, so it covers exactly the main layer. It is added after the image
        // so it greys the image, and before the overlay so the overlay is not dimmed.
        dimView.setLayoutParams(mainLayoutLPs);
        dimView.setBackgroundColor(Color.GRAY);
        dimView.setAlpha(0.3f);
        dimView.setVisibility(View.INVISIBLE);

        mainLayout.addView(dimView);



        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////              оверлей              ///////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////

        final int overlaySize = buttonSize * 4;
        // The overlay is 32 units wide (4 buttonSize = 32 × buttonSize/8). Buttons sit at x 21 units
        // and end at 29. Example: buttonSize 160 gives o 20 and overlay 640, with share at (420, 80)
        // and save at (420, 400).
        final float o = buttonSize * 0.125f; // вспомогательная еденица для оверлея
        overlayLayout = new FrameLayout(this);
        final LayoutParams overlayLayoutLPs = new LayoutParams(overlaySize, overlaySize);
        overlayLayoutLPs.gravity = Gravity.CENTER_HORIZONTAL;

        final int overlayMarginX = 0;
        // Places the overlay's bottom edge 3 sizeKoef below cropFrame.bottom. Example: bottom
        // 1500, overlaySize 640 and sizeKoef 3 give a top margin of 869.
        final int overlayMarginY = (int) (Obdhak.cropFrame.bottom - overlaySize + sizeKoef * 3.0f);

        overlayLayoutLPs.setMargins(overlayMarginX, overlayMarginY, 0, 0);
        overlayLayout.setLayoutParams(overlayLayoutLPs);

        // фон оверлея
        ImageView bgOverlay = new ImageView(this);
        bgOverlay.setLayoutParams(new LayoutParams(overlaySize, overlaySize));
        bgOverlay.setImageBitmap(Obdhak.overlayBackground);
        overlayLayout.addView(bgOverlay);

        // кнопка share
        ImageButton shareButton = new ImageButton(this);
        final LayoutParams shareButtonLPs = new LayoutParams(buttonSize, buttonSize);
        shareButtonLPs.setMargins((int) (21.0f * o), (int) (4.0f * o), 0, 0);
        shareButton.setLayoutParams(shareButtonLPs);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        shareButton.setImageBitmap(Obdhak.overlayButtonBitmap);

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            { shareSavedImage(); }
        });
        overlayLayout.addView(shareButton);

        // кнопка сохранить
        saveButton = new ImageButton(this);
        final LayoutParams saveButtonLPs = new LayoutParams(buttonSize, buttonSize);
        saveButtonLPs.setMargins((int) (21.0f * o), (int) (20.0f * o), 0, 0);
        saveButton.setLayoutParams(saveButtonLPs);
        saveButton.setBackgroundColor(Color.TRANSPARENT);
        saveButton.setImageBitmap(Obdhak.overlayButtonBitmap);

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            { saveBitmapToFile(true); }
        });
        overlayLayout.addView(saveButton);

        // лого сохранено показать, когда изображение успешно сохранено
        savedIcon = new ImageView(this);
        // Reuses saveButtonLPs, so the check icon occupies exactly the save button's spot; the two
        // are swapped by visibility.
        savedIcon.setLayoutParams(saveButtonLPs);
        savedIcon.setBackgroundColor(Color.TRANSPARENT);
        savedIcon.setImageBitmap(Obdhak.checkIcon);
        savedIcon.setVisibility(View.INVISIBLE);
        overlayLayout.addView(savedIcon);
        
        // невидим при запуске
        overlayLayout.setVisibility(View.INVISIBLE);
        mainLayout.addView(overlayLayout);

        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////      кнопка назад (топ ритм)       /////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////

        backButton = new ImageButton(this);
        final LayoutParams backButtonLPs = new LayoutParams(buttonSize, buttonSize);
        // The back and ad buttons sit on the bottom edge at horizontal offsets taken from Obdhak,
        // lifted by the shared bottom margin.
        backButtonLPs.setMargins(Obdhak.backOffset, 0, 0, bottomMargin);
        backButtonLPs.gravity = Gravity.BOTTOM;
        backButton.setLayoutParams(backButtonLPs);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setImageBitmap(Obdhak.backIcon);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            { closeWithTransition(); }
        });
        screenLayout.addView(backButton);

        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////               на рекламу               ////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////

        // кнопка рекламы
        adButton = new ImageButton(this);
        final LayoutParams adButtonLPs = new LayoutParams(buttonSize, buttonSize);
        adButtonLPs.setMargins(Obdhak.forwardOffset, 0, 0, bottomMargin);
        adButtonLPs.gravity = Gravity.BOTTOM;
        adButton.setLayoutParams(adButtonLPs);
        adButton.setBackgroundColor(Color.TRANSPARENT);
        adButton.setImageBitmap(Obdhak.adIcon);

        adButton.setOnClickListener(new OnClickListener() {
            @Override
            // открыть рекламу
            public void onClick(View v)
            { openAdActivity(); }
        });
        screenLayout.addView(adButton);

        // показать затора
        showOverlayButton = new ImageButton(this);
        final LayoutParams showoverlayButtonLPs = new LayoutParams(buttonSize, buttonSize);
        // Centres the toggle horizontally. Example: (1080 - 160) / 2 = 460.
        final int showoverlayButtonMarginLeft = (displayWidth - buttonSize) / 2;
        showoverlayButtonLPs.setMargins(showoverlayButtonMarginLeft, 0, 0, bottomMargin);
        showoverlayButtonLPs.gravity = Gravity.BOTTOM;
        showOverlayButton.setLayoutParams(showoverlayButtonLPs);
        showOverlayButton.setBackgroundColor(Color.TRANSPARENT);
        showOverlayButton.setImageBitmap(Obdhak.menuIcon);

        showOverlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            { showOverlay(); }
        });
        screenLayout.addView(showOverlayButton);

        // скрыть затора
        hideOverlayButton = new ImageButton(this);
        // Shares the show button's layout params, so the two toggles sit in the same place and
        // only one is visible at a time.
        hideOverlayButton.setLayoutParams(showoverlayButtonLPs);
        hideOverlayButton.setBackgroundColor(Color.TRANSPARENT);
        hideOverlayButton.setImageBitmap(Obdhak.collapseIcon);

        hideOverlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                hideOverlay();
            }
        });
        hideOverlayButton.setVisibility(View.INVISIBLE);
        screenLayout.addView(hideOverlayButton);
        screenLayout.addView(mainLayout);



        return screenLayout;
    }



    /**
     * Sends the image through a chooser. If no file exists yet, it first writes a temporary copy
     * with keepFile false, which skips the media scan and the counter. If that write fails,
     * savedFile stays null and nothing is sent.
     */
    private void shareSavedImage()
    {
        if (savedFile == null)
        {
            // Setting pendingSave lets the write go ahead, because saveBitmapToFile does nothing
            // while pendingSave is false.
            pendingSave = true;
            saveBitmapToFile(false);
        }

        if (savedFile != null)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savedFile));
            sendIntent.setType("image/png");
            // The chooser is given an empty title; the MIME type limits it to apps that accept PNG
            // images.
            startActivity(Intent.createChooser(sendIntent, ""));
        }
    }



    private void openAdActivity()
    {
        // Starts ReklActivity on top of this one with Obdhak's forward transition, so returning
        // lands back here.
        Intent openNextActiv = new Intent (this, ReklActivity.class);
        startActivity(openNextActiv);
        overridePendingTransition(Obdhak.slideInForward, Obdhak.slideOutForward);
    }



    /**
     * overridePendingTransition is called after finish(), so the backward animation applies to
     * this close.
     */
    private void closeWithTransition()
    {
        finish();
        overridePendingTransition(Obdhak.slideInBackward, Obdhak.slideOutBackward);
    }



    /**
     * Opens the overlay: it dims the main layer, slides the overlay up and swaps the toggle
     * buttons. It also disables and tints the back and ad buttons, so the screen cannot be left
     * through them while the overlay is open.
     */
    private void showOverlay()
    {
        dimView.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.startAnimation(slideUpAnimation);
        showOverlayButton.setVisibility(View.INVISIBLE);
        hideOverlayButton.setVisibility(View.VISIBLE);
        backButton.setEnabled(false);
        backButton.setColorFilter(Obdhak.inactiveColor);
        adButton.setEnabled(false);
        adButton.setColorFilter(Obdhak.inactiveColor);
    }



    private void hideOverlay()
    {
        // A temporary share copy is deleted when the overlay closes, so the next share writes a
        // fresh one. A kept file (pendingSave false) stays on disk.
        if (pendingSave && savedFile != null)
        {
            savedFile.delete();
            savedFile = null;
        }

        overlayLayout.startAnimation(slideDownAnimation);
        showOverlayButton.setVisibility(View.VISIBLE);
        hideOverlayButton.setVisibility(View.INVISIBLE);
        backButton.setEnabled(true);
        // Resets the tint set in showOverlay.
        backButton.setColorFilter(Color.TRANSPARENT);
        adButton.setEnabled(true);
        adButton.setColorFilter(Color.TRANSPARENT);
        dimView.setVisibility(View.INVISIBLE);
        overlayLayout.setVisibility(View.INVISIBLE);
    }



    @Override
    public void onBackPressed()
    {
        // Applies the same temporary-file cleanup as onDestroy before the default back handling
        // finishes the activity.
        if (pendingSave && savedFile != null)
            savedFile.delete();
        super.onBackPressed();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(Obdhak.background);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Every new instance starts unsaved with no file. Only the name counter carries over,
        // through preferences.
        pendingSave = true;
        savedFile = null;
        // avatarMode and sourceBitmap must be set before createLayout, which reads avatarMode to
        // pick its branch.
        avatarMode = Obdhak.avatarMode;



        if (avatarMode)
            sourceBitmap = Obdhak.avatarBitmap;
        else
            sourceBitmap = Obdhak.cardBitmap;

        setContentView(createLayout());

        // The animations are loaded after the layout is built; only the overlay click handlers use
        // them.
        slideUpAnimation = AnimationUtils.loadAnimation(SohranActivity.this, R.anim.up);
        slideDownAnimation = AnimationUtils.loadAnimation(SohranActivity.this, R.anim.down);
    }



    @Override
    protected void onDestroy()
    {
        if (pendingSave && savedFile != null)
            savedFile.delete();
        super.onDestroy();
    }



    @Override
    protected void onStart()
    {
        super.onStart();
        // The save button state comes from Obdhak.imageSaved rather than pendingSave. That flag is
        // set by a kept save and is not reset in this activity.
        if (Obdhak.imageSaved)
        {
            saveButton.setVisibility(View.INVISIBLE);
            savedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            saveButton.setVisibility(View.VISIBLE);
            savedIcon.setVisibility(View.INVISIBLE);
        }

        // A new task is started on each onStart, because an AsyncTask instance can run only once.
        new NetworkCheckTask().execute();
    }



    /**
     * Records in Obdhak.networkConnected whether an active network is connected. The value is
     * written from the background thread and nothing is posted back to the UI.
     */
    private class NetworkCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params)
        {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // not connected.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            Obdhak.networkConnected = isConnected;
            return null;
        }
    }
}
