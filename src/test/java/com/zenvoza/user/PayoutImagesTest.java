/*
 * Tests setting payout codes: tapping a slot starts the image picker, the gallery's result is
 * handed to the picker, and the picker's result is handed on to acDailiRmbImages, which compresses
 * and uploads the image. image() writes a PNG of seeded random pixels, which compresses poorly, so
 * a 1600×1200 file comes out large. openDetails reaches the dashboard as a member and closes its
 * notice before the payout screen is opened from it. The second test uses an account outside the
 * plan and checks both refusals.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.jaiky.imagespickers.ImageSelectorActivity;
import com.zenvoza.R;
import com.zenvoza.activity.acDailiDetails;
import com.zenvoza.activity.acDailiRmbImages;
import com.zenvoza.utils.application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payout accounts (acDailiRmbImages): pick, compress and upload a payment image for each slot. */
public class PayoutImagesTest extends UserAppTest {

    /** A noisy image of the given size written as PNG, as a photo in the gallery. */
    private static File image(int w, int h) throws Exception {
        int[] pixels = new int[w * h];
        // The fixed seed 7 makes every run write the same file; random pixels keep the PNG large.
        Random r = new Random(7);
        // Fully opaque, with random RGB.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | r.nextInt(0xffffff);
        File f = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Taps a slot and picks the file in the picker, whose result the screen then receives. */
    private static void pick(Activity screen, int slot, File picked) throws Exception {
        screen.findViewById(slot).performClick();
        // The slot must start the picker for a result.
        Intent toPicker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), toPicker.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(ImageSelectorActivity.class, toPicker).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Each result is delivered by hand: the gallery's result to the picker, then the picker's
        // result code and intent to the screen.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picker finishes once it has a picked file.
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void uploadsACompressedPaymentImage() throws Exception {
        Activity details = openDetails();
        details.findViewById(R.id.tixian).performClick();
        Activity screen = open(details, acDailiRmbImages.class);
        assertEquals("提现账户设置", text(screen.findViewById(R.id.title)).trim());
        assertEquals("未设置", text(screen.findViewById(R.id.ali_status)).trim());

        File photo = image(1600, 1200);
        // Larger than 100 KB before compression.
        assertTrue(photo.length() > 100 * 1024);
        pick(screen, R.id.wx, photo);
        waitUntil(() -> dialogText().contains("上传成功"));
        // dialogText joins the dialog's texts line by line, including an empty line.
        assertEquals("提示\n收款码图片上传成功\n\n确定\n", dialogText());
        assertEquals("已设置", text(screen.findViewById(R.id.wx_status)).trim());
        dialogView().findViewById(R.id.confirm).performClick();
        // Confirming the success dialog closes the screen.
        assertTrue(screen.isFinishing());
        // The withdrawal page now knows the WeChat code.
        try (InputStream in = new URL(application.apiUrl + "html/proxy/rmb.html?token=" + application.token).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("微信收款码：已设置"));
        }
    }

    @Test
    public void badImagesAndNonMembersAreRefused() throws Exception {
        startLoggedIn("kw13900002");
        // Opened directly rather than through the dashboard.
        Activity screen = Robolectric.buildActivity(acDailiRmbImages.class,
                new Intent(RuntimeEnvironment.getApplication(), acDailiRmbImages.class)).setup().get();
        File broken = File.createTempFile("broken", ".jpg");
        // 150 KB of random bytes, which do not decode as an image.
        byte[] junk = new byte[150 * 1024];
        new Random(3).nextBytes(junk);
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(junk);
        }
        pick(screen, R.id.ali, broken);
        waitUntil(() -> toastText().contains("图片压缩失败"));
        assertEquals("图片压缩失败，请重试", toastText().trim());
        // A compression failure shows only a toast and no dialog.
        assertEquals("", dialogText());

        // A valid small image gets past compression, and the server then refuses the account.
        pick(screen, R.id.ali, image(60, 60));
        waitUntil(() -> dialogText().contains("你还未加入拉新激励计划"));
        assertEquals("未设置", text(screen.findViewById(R.id.ali_status)).trim());
    }

    private Activity openDetails() throws Exception {
        startMember();
        Activity details = Robolectric.buildActivity(acDailiDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), acDailiDetails.class)).setup().get();
        waitUntil(() -> details.findViewById(R.id.status_root).getVisibility() == View.VISIBLE);
        // The notice dialog does not always appear, so it is closed only when shown.
        if (dialogText().startsWith("代理公告")) dialogView().findViewById(R.id.confirm).performClick();
        return details;
    }
}
