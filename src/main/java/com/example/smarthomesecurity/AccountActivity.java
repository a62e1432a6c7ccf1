/*
 * Edits a user profile of name, email, mobile and photo kept in the "UserProfile" shared
 * preferences. onCreate binds the views, fills them through loadProfile, then wires the buttons:
 * upload opens the content picker for images, whose result saveImageToInternalStorage copies into
 * app files and shows, and save writes all four fields back. currentPhotoPath is the shared state
 * between these steps; a newly picked photo replaces the stored file at once, but its path only
 * reaches the preferences when Save is pressed.
 */
package com.example.smarthomesecurity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AccountActivity extends AppCompatActivity {
    private EditText inpName, inpEmail, inpMobile;
    private ImageView imgProfile;
    private String currentPhotoPath = "";

    // Lets the user pick an image and copies it into app storage
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // GetContent hands back null when the picker is closed without a choice, so a
                // cancel leaves the photo as it was.
                if (uri != null) saveImageToInternalStorage(uri);
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        inpName = findViewById(R.id.inpName);
        inpEmail = findViewById(R.id.inpEmail);
        inpMobile = findViewById(R.id.inpMobile);
        imgProfile = findViewById(R.id.imgProfile);
        Button btnSave = findViewById(R.id.btnSaveProfile);
        Button btnUpload = findViewById(R.id.btnUploadPhoto);

        // Back closes the screen without writing anything, so unsaved edits are dropped.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Must follow the findViewById calls, since loadProfile writes straight into these views.
        loadProfile();

        btnUpload.setOnClickListener(v -> pickImage.launch("image/*"));

        btnSave.setOnClickListener(v -> {
            // Keys must match those read in loadProfile; PHOTO is written even when empty, which
            // clears any earlier path.
            getSharedPreferences("UserProfile", MODE_PRIVATE).edit()
                    .putString("NAME", inpName.getText().toString())
                    .putString("EMAIL", inpEmail.getText().toString())
                    .putString("MOBILE", inpMobile.getText().toString())
                    .putString("PHOTO", currentPhotoPath)
                    .apply();
            Toast.makeText(this, "Profile Saved Successfully!", Toast.LENGTH_SHORT).show();
        });
    }

    private void loadProfile() {
        // Missing keys fall back to "", so a first visit shows blank fields.
        SharedPreferences prefs = getSharedPreferences("UserProfile", MODE_PRIVATE);
        inpName.setText(prefs.getString("NAME", ""));
        inpEmail.setText(prefs.getString("EMAIL", ""));
        inpMobile.setText(prefs.getString("MOBILE", ""));
        currentPhotoPath = prefs.getString("PHOTO", "");

        // An empty path means no photo has been saved, so the layout's default image is left as it is.
        if (!currentPhotoPath.isEmpty()) {
            Glide.with(this).load(currentPhotoPath).circleCrop().into(imgProfile);
            // Removes any color filter on the view so the photo shows in its own colors.
            imgProfile.setColorFilter(null);
        }
    }

    private void saveImageToInternalStorage(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            File file = new File(getFilesDir(), "profile_photo.jpg");
            // The copy goes to a side file first, so a failed pick leaves the saved photo whole.
            File part = new File(getFilesDir(), "profile_photo.jpg.part");
            // Try-with-resources closes both streams even when the copy throws.
            try (is; FileOutputStream fos = new FileOutputStream(part)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
            }
            // A failed rename is turned into an exception so the catch runs and currentPhotoPath
            // and the view stay unchanged.
            if (!part.renameTo(file)) throw new IOException("Could not replace " + file);

            // The file name is fixed, so each successful pick overwrites the previous photo.
            currentPhotoPath = file.getAbsolutePath();
            Glide.with(this).load(currentPhotoPath).circleCrop().into(imgProfile);
            imgProfile.setColorFilter(null);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to save image", Toast.LENGTH_SHORT).show();
        }
    }
}
