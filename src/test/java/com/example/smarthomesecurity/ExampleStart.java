package com.example.smarthomesecurity;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric hosts the app, the launcher (TcActivity) opens against the hub
 * stand-in, and what its first screen shows is printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart extends HubTest {
    @Test
    public void start() {
        TcActivity tc = Robolectric.buildActivity(TcActivity.class).setup().get();
        waitFor(() -> tc.findViewById(R.id.progressBarTc).getVisibility() == View.GONE);
        Switch agree = tc.findViewById(R.id.switchAgree);
        Button cont = tc.findViewById(R.id.btnContinue);
        System.out.println("---- TcActivity ----\n" + tc.<TextView>findViewById(R.id.txtTcContent).getText()
                + "\n[" + (agree.isChecked() ? "x" : " ") + "] " + agree.getText()
                + "\n[" + cont.getText() + "] " + (cont.isEnabled() ? "enabled" : "disabled") + "\n--------------------");
    }
}
