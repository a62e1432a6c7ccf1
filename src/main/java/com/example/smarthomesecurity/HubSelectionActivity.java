/*
 * Keeps a user-edited list of hubs as one preference string and shows each hub as a card. readHubs
 * parses the string into name/id pairs, and saveHubs writes a list back and then calls loadHubs.
 * loadHubs rebuilds every card from the stored string, so after any add or delete the screen
 * mirrors the preference. Tapping a card starts MainActivity with that hub's ID. The account
 * button opens a popup that leads to AccountActivity or to AppLockActivity in passcode-change
 * mode.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hubs kept in the "SmartHomeHubs" preferences under HUBS as "Name:id|Name:id", the form
 * MonitorService reads for hub names. Tapping a hub opens its dashboard.
 */
public class HubSelectionActivity extends AppCompatActivity {

    private SharedPreferences hubPrefs;
    private LinearLayout listHubs;
    private TextView txtNoHubs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_selection);

        hubPrefs = getSharedPreferences("SmartHomeHubs", MODE_PRIVATE);
        listHubs = findViewById(R.id.listHubs);
        txtNoHubs = findViewById(R.id.txtNoHubs);

        findViewById(R.id.btnAddHub).setOnClickListener(v -> showAddHubDialog());
        findViewById(R.id.btnAccountSettings).setOnClickListener(this::showAccountMenu);

        loadHubs();
    }

    // Entries without exactly one ":" are skipped, as MonitorService.getHubName skips them.
    private List<String[]> readHubs() {
        List<String[]> hubs = new ArrayList<>();
        // An empty preference splits into one empty item, which split(":") turns into a
        // one-element array that the length check drops, so no hubs gives an empty list;
        // "Home:HUB1|Shed:HUB2" gives two pairs.
        for (String item : hubPrefs.getString("HUBS", "").split("\\|")) {
            String[] pair = item.split(":");
            if (pair.length == 2) hubs.add(pair);
        }
        return hubs;
    }

    private void saveHubs(List<String[]> hubs) {
        StringBuilder sb = new StringBuilder();
        for (String[] hub : hubs) {
            // The bar goes only between entries, so a single hub saves as "Home:HUB1" with no
            // trailing separator.
            if (sb.length() > 0) sb.append("|");
            sb.append(hub[0]).append(":").append(hub[1]);
        }
        hubPrefs.edit().putString("HUBS", sb.toString()).apply();
        // Reloading right after the write rebuilds the cards and their delete handlers from what
        // was just stored.
        loadHubs();
    }

    private void loadHubs() {
        // Old cards are removed first; without this, each reload would add a second copy of the
        // list.
        listHubs.removeAllViews();
        List<String[]> hubs = readHubs();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String[] hub : hubs) {
            View card = inflater.inflate(R.layout.item_hub_card, listHubs, false);
            ((TextView) card.findViewById(R.id.txtHubName)).setText(hub[0]);
            ((TextView) card.findViewById(R.id.txtHubId)).setText(hub[1]);
            // hub is captured per card, so each card's click and delete act on its own pair.
            card.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class).putExtra("ID", hub[1])));
            card.findViewById(R.id.btnDelete).setOnClickListener(v -> {
                // List.remove compares arrays by identity, so this removes exactly this card's
                // pair from this reload's list, even when another entry has the same name and ID.
                hubs.remove(hub);
                saveHubs(hubs);
            });
            listHubs.addView(card);
        }
        txtNoHubs.setVisibility(hubs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showAddHubDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText inpName = new EditText(this);
        inpName.setHint("Hub Name (e.g. Home)");
        EditText inpId = new EditText(this);
        inpId.setHint("Hub ID");
        form.addView(inpName);
        form.addView(inpId);
        new AlertDialog.Builder(this).setTitle("Add Hub").setView(form).setPositiveButton("Save", (d, w) -> {
            String name = inpName.getText().toString().trim();
            String id = inpId.getText().toString().trim();
            // Both fields are trimmed before the check, so a blank or spaces-only entry is refused
            // with a toast and nothing is saved.
            if (name.isEmpty() || id.isEmpty()) {
                Toast.makeText(this, "Enter both a name and a hub ID", Toast.LENGTH_SHORT).show();
                return;
            }
            // The list is re-read from preferences, so the new hub is appended to whatever is
            // stored at that moment.
            List<String[]> hubs = readHubs();
            hubs.add(new String[]{name, id});
            saveHubs(hubs);
        }).setNegativeButton("Cancel", null).show();
    }

    private void showAccountMenu(View anchorView) {
        PopupMenu p = new PopupMenu(this, anchorView);
        p.getMenu().add("Account Settings");
        p.getMenu().add("Change Passcode");
        p.setOnMenuItemClickListener(item -> {
            // Items are matched by their title text, so renaming a menu entry means changing the
            // matching string in these comparisons as well.
            String t = item.getTitle().toString();
            if (t.equals("Account Settings")) startActivity(new Intent(this, AccountActivity.class));
            else if (t.equals("Change Passcode")) startActivity(new Intent(this, AppLockActivity.class).putExtra("CHANGE_PASSCODE", true));
            return true;
        });
        p.show();
    }
}
