/*
 * Checks that AccountActivity writes the profile and the photo path to the UserProfile preferences
 * only when Save is pressed, and that a fresh instance reads them back. The test fills the fields
 * and answers the GET_CONTENT request the photo button starts with a temp file URI. It then checks
 * that the bytes were copied into app storage, saves, and opens the screen again.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends HubTest {

    @Test
    public void profileAndPickedPhotoAreSavedOnlyOnSaveAndShownAgain() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        a.<EditText>findViewById(R.id.inpName).setText("Alice");
        a.<EditText>findViewById(R.id.inpEmail).setText("alice@example.com");
        a.<EditText>findViewById(R.id.inpMobile).setText("5550100");

        // Five known bytes let the copy be compared byte for byte rather than only checked for
        // existence.
        byte[] photo = {1, 2, 3, 4, 5};
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), photo);
        a.findViewById(R.id.btnUploadPhoto).performClick();
        // The picker is answered by feeding a result back for the exact intent the activity
        // started, which is how a startActivityForResult reply reaches it.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(a.getFilesDir(), "profile_photo.jpg");
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
        // After a photo loads, the profile image is expected to carry no tint.
        assertNull(a.<ImageView>findViewById(R.id.imgProfile).getImageTintList());

        SharedPreferences profile = a.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
        // Typing and picking alone must leave NAME and PHOTO unset until Save is clicked.
        assertEquals("", profile.getString("NAME", ""));
        assertEquals("", profile.getString("PHOTO", ""));
        a.findViewById(R.id.btnSaveProfile).performClick();
        assertEquals("Alice", profile.getString("NAME", ""));
        assertEquals("5550100", profile.getString("MOBILE", ""));
        assertEquals(copy.getAbsolutePath(), profile.getString("PHOTO", ""));

        // A second activity built from scratch must fill its fields from the saved values.
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("alice@example.com", again.<EditText>findViewById(R.id.inpEmail).getText().toString());
        assertEquals("Alice", again.<EditText>findViewById(R.id.inpName).getText().toString());
    }
}
