/*
 * Shows the profile QR code in a dialog, shares it as a rendered image card, and scans other codes
 * to open a profile. show builds the link for a handle, encodes it once, and reuses that code for
 * the on-screen image and, through share and card, for the exported PNG. The scan button closes
 * the dialog and hands over to scan. Its result goes to scanned, which accepts only profile links
 * matching PROFILE and opens the extracted username only when the user is logged in.
 */
package com.cyronix.messenger.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.cyronix.messenger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * «Мой QR»: показ QR-кода профиля, отправка его карточкой-картинкой и сканирование чужих кодов
 * профилей.
 */
final class QrSheet {

  /**
   * Both colours are passed to rounded for the dialog image and for the shared card, so the two
   * renderings use the same pair. EYES also colours the handle text and the scan button.
   */
  private static final int EYES = 0xFF3D7CC9, DOTS = 0xFF1B2433;

  private QrSheet() {}

  static void show(Context c, String handle) {
    String url = ProfilePage.link(handle);
    var code = QrCode.encode(url);
    // When encode returns null nothing is shown and no message is given.
    if (code == null) return;
    SettingsUi ui = new SettingsUi(c);
    Dialog d = new Dialog(c);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout col = ui.column();
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(ui.dp(24), ui.dp(26), ui.dp(24), ui.dp(18));
    var card = new GradientDrawable();
    card.setCornerRadius(ui.dp(32));
    card.setColor(Color.WHITE);
    col.setBackground(card);

    int sz = ui.dp(236);
    var img = new ImageView(c);
    img.setImageBitmap(code.rounded(sz, DOTS, EYES));
    img.setContentDescription(url);
    // Clipping to the outline of the 20dp rounded background drawable gives the QR image its
    // rounded corners.
    img.setClipToOutline(true);
    var clip = new GradientDrawable();
    clip.setCornerRadius(ui.dp(20));
    img.setBackground(clip);
    col.addView(img, new LinearLayout.LayoutParams(sz, sz));

    var tag = new TextView(c);
    tag.setText("@" + handle.toUpperCase(Locale.ROOT));
    tag.setTextColor(EYES);
    tag.setTextSize(22);
    tag.setTypeface(Typeface.DEFAULT_BOLD);
    tag.setPadding(0, ui.dp(10), 0, ui.dp(12));
    tag.setGravity(Gravity.CENTER);
    col.addView(tag, new LinearLayout.LayoutParams(sz, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout actions = ui.column();
    var share = new MaterialButton(c);
    share.setText(R.string.chat_share);
    share.setIconResource(R.drawable.ic_share);
    share.setOnClickListener(v -> share(c, code, handle, url));
    actions.addView(share, new LinearLayout.LayoutParams(sz, LinearLayout.LayoutParams.WRAP_CONTENT));

    var scan = new MaterialButton(c, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
    scan.setText(R.string.qr_scan);
    scan.setIconResource(R.drawable.ic_camera);
    scan.setTextColor(EYES);
    scan.setIconTint(ColorStateList.valueOf(EYES));
    // ANDing with 0x55FFFFFF keeps the RGB of EYES and drops its alpha from 0xFF to 0x55, giving a
    // faint outline.
    scan.setStrokeColor(ColorStateList.valueOf(EYES & 0x55FFFFFF));
    scan.setOnClickListener(
        v -> {
          // The dialog is dismissed before the scanner starts, so it does not remain open after
          // scanning.
          d.dismiss();
          scan(c);
        });
    actions.addView(scan, new LinearLayout.LayoutParams(sz, LinearLayout.LayoutParams.WRAP_CONTENT));
    col.addView(actions);

    d.setContentView(col);
    if (d.getWindow() != null) {
      // A transparent window background makes the white rounded column the dialog's visible shape.
      // WRAP_CONTENT sizes the window to the 236dp-wide content plus padding.
      d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    d.show();
  }

  private static void share(Context c, QrCode code, String handle, String url) {
    // The intent starts as a link-only share. The image is attached only if every step in the try
    // block succeeds.
    var i = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url);
    try {
      var dir = new File(c.getCacheDir(), "share");
      // The same file name is written each time, so each share overwrites the previous card in
      // cache/share.
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no share dir");
      File f = new File(dir, "cyronix-qr.png");
      Bitmap card = card(code, handle);
      try (var out = new FileOutputStream(f)) {
        card.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      card.recycle();
      // The authority is the package name plus .files. It must match a declared FileProvider, or
      // getUriForFile throws and the text fallback is used.
      var uri = FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
      i.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Putting the URI in ClipData as well lets the read-grant flag reach the app picked from the
      // chooser.
      i.setClipData(ClipData.newRawUri(null, uri));
    } catch (Exception e) {
      // Any failure (directory, write or provider) downgrades the share to the URL text alone.
      i.setType("text/plain");
    }
    c.startActivity(Intent.createChooser(i, null));
  }

  /** Карточка 1080×1320 для отправки: градиентный фон, QR и подпись. */
  private static Bitmap card(QrCode code, String handle) {
    int w = 1080, h = 1320;
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setShader(new LinearGradient(0, 0, w, h, 0xFF4D8FE0, 0xFF8A55E0, Shader.TileMode.CLAMP));
    cv.drawRect(0, 0, w, h, p);
    p.setShader(null);

    p.setColor(Color.WHITE);
    // The white card is inset 110px on each side, so it spans 860×1100. The 740px QR is centred at
    // x=(1080−740)/2=170 and starts at y=170, so it ends at 910, above the handle baseline at
    // 1010.
    var card = new RectF(110, 110, w - 110, h - 110);
    cv.drawRoundRect(card, 72, 72, p);

    int qrSize = 740;
    Bitmap qr = code.rounded(qrSize, DOTS, EYES);
    cv.drawBitmap(qr, (w - qrSize) / 2f, 170, null);
    // Once the QR is drawn into bmp, its separate bitmap is no longer needed and is recycled.
    qr.recycle();

    p.setColor(EYES);
    p.setTypeface(Typeface.DEFAULT_BOLD);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTextSize(70);
    // The handle shrinks in 4px steps from 70 until it fits the card width minus 80 (780px) or the
    // size reaches 30. Starting from 70, that is at most ten steps, so the smallest size is
    // exactly 30.
    String tag = "@" + handle.toUpperCase(Locale.ROOT);
    while (p.measureText(tag) > card.width() - 80 && p.getTextSize() > 30) p.setTextSize(p.getTextSize() - 4);
    cv.drawText(tag, w / 2f, 1010, p);

    p.setColor(0xFF8A93A6);
    p.setTypeface(Typeface.DEFAULT);
    p.setTextSize(40);
    cv.drawText("Cyronix", w / 2f, 1100, p);
    return bmp;
  }

  static void scan(Context c) {
    // initializeIfNeeded does nothing when ML Kit is already initialised, so calling it on every
    // scan is harmless.
    MlKitContext.initializeIfNeeded(c);
    GmsBarcodeScanner scanner =
        GmsBarcodeScanning.getClient(
            c, new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    // The scanner is limited to QR codes. On success the raw text goes to scanned; on failure a
    // generic message is shown.
    scanner
        .startScan()
        .addOnSuccessListener(b -> scanned(c, b.getRawValue()))
        .addOnFailureListener(e -> ChatSheet.info(c, c.getString(R.string.qr_scan_failed)));
  }

  /** Принимаем только свои ссылки @handle — любой посторонний QR отвергается. */
  private static final Pattern PROFILE =
      Pattern.compile("^(?:https?://(?:web\\.)?chatapp\\.example/)?@([A-Za-z0-9_]{1,32})/?$", Pattern.CASE_INSENSITIVE);

  private static void scanned(Context c, String raw) {
    if (raw == null) return;
    var m = PROFILE.matcher(raw.trim());
    if (!m.matches()) {
      ChatSheet.info(c, c.getString(R.string.qr_not_cyronix, raw));
      return;
    }
    if (!Chats.get(c).loggedIn()) {
      ChatSheet.info(c, c.getString(R.string.settings_login_hint));
      return;
    }
    ChatUi.openUsername(c, m.group(1));
  }
}
