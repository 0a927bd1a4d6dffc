/*
 * Tests the personal screens: sex and nickname changes, and the avatar path from gallery pick
 * through crop to compressed upload. The gallery and cropper are never run. The test answers their
 * result intents with receiveResult and writes real JPEG files with jpeg, so the app has bytes to
 * read. Results are checked against the server's user record and the cached user. The last steps
 * check that a gallery answer with no file path is dropped, and that a refused token leaves the
 * image as it was.
 */
package user.ermao.errand.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTest extends AppTest {

    /**
     * Writes a black size-by-size RGB JPEG, creating parent folders, and returns the file so it
     * can be passed on.
     */
    private static File jpeg(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void changeSexAndNickname() throws Exception {
        // with no user cached (as after a password change) the screens open empty
        assertEquals("", text(start(PersonalActivity.class), R.id.tv_name));
        assertEquals("", text(start(PersonalNameActivity.class), R.id.et_name));
        Store.User u = loggedIn("13300000001");
        // Kept as a controller so the screen can be paused and resumed at the end to show the new
        // name.
        ActivityController<PersonalActivity> controller = Robolectric.buildActivity(PersonalActivity.class).setup();
        PersonalActivity personal = controller.get();
        assertEquals("用户0001", text(personal, R.id.tv_name));
        assertEquals("保密", text(personal, R.id.tv_sex));

        click(personal, R.id.view_sex);
        // The sex choice opens a PopupWindow, reached through the application's shadow.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.tv_pop_woman).performClick();
        assertEquals("性别修改成功", waitForToast());
        assertEquals("女", text(personal, R.id.tv_sex));
        // Choosing woman stores sex 1 on the server and in the cached user.
        assertEquals(1, u.sex);
        assertEquals(1, cachedUser().vi_sex);

        click(personal, R.id.view_name);
        PersonalNameActivity name = follow(waitForStarted(personal));
        assertEquals("用户0001", text(name, R.id.et_name));
        // A name of blanks only is refused like an empty one.
        type(name, R.id.et_name, "  ");
        click(name, R.id.btn_ok);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        // The ampersand checks that the name reaches the server unsplit.
        type(name, R.id.et_name, "小明&小红");
        click(name, R.id.btn_ok);
        waitUntil(name::isFinishing);
        assertEquals("小明&小红", u.name);
        controller.pause().resume();
        assertEquals("小明&小红", text(personal, R.id.tv_name));
    }

    @Test
    public void avatarIsCroppedCompressedAndUploaded() throws Exception {
        Store.User u = loggedIn("13300000002");
        String before = u.img;
        PersonalActivity personal = start(PersonalActivity.class);
        click(personal, R.id.view_head);
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.tv_chooseFromPhotos).performClick();
        Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 1600-pixel photo, so there is something to crop and compress.
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), 1600);
        shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent crop = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request points at the picked file's path.
        assertEquals(photo.getPath(), crop.getData().getPath());
        // the cropper writes its square where it was told to
        jpeg(new File(Environment.getExternalStorageDirectory(), "small.jpg"), 100);
        // An empty result: the app reads the cropped file from the place it named.
        shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent());

        assertEquals("头像修改成功", waitForToast());
        assertNotEquals(before, u.img);
        // The server holds non-empty image bytes under the user's new image key.
        assertTrue(server.store.images.get(u.img).length > 0);
        waitUntil(() -> u.img.equals(cachedUser().vi_img));

        // a gallery whose answer has no file path: nothing to crop
        RoboCursor noPath = new RoboCursor();
        // The cursor has only a display-name column, so no file path can be read from it.
        noPath.setColumnNames(Arrays.asList("_display_name"));
        noPath.setResults(new Object[][] {{"a.jpg"}});
        Uri picked = Uri.parse("content://some.gallery/picked/1");
        shadowOf(personal.getContentResolver()).setCursor(picked, noPath);
        shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // No crop is started for that answer, and the cursor is closed anyway.
        assertNull(shadowOf(personal).getNextStartedActivityForResult());
        assertTrue(noPath.isClosed());

        // logged in on a second device, the app's token is refused: the upload fails, the image stays
        server.store.login(u);
        String kept = u.img;
        ShadowToast.reset();
        // Replays the same crop result, now with the refused token.
        shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals("请检查网络", waitForToast());
        assertEquals(kept, u.img);
    }
}
