/*
 * Shows the stored GameSettings as five switches and a joker-count picker. SaveSettings copies the
 * widget states back into the same settings object, persists it, and finishes with RESULT_OK and a
 * PublishSettings=true extra so the caller can act on the change. The object loaded in onCreate is
 * the one saved later, so any fields not edited here keep their loaded values.
 */
package com.jalrelia.sharedcarddeck;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;

public class SettingsActivity extends AppCompatActivity {

    Switch swAllowTakingsSharedCards;
    Switch swAllowCardsBackToDeck;
    Switch swSharedAreaLarge;
    Switch swVibrate;
    Switch swTakeCardsfaceDown;

    private GameSettings _gameSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("Settings");

        _gameSettings = GameSettings.LoadFromSharedPreferences(this);

        swAllowTakingsSharedCards = findViewById(R.id.swAllowTakingsSharedCards);
        swAllowCardsBackToDeck = findViewById( R.id.swAllowCardsBackToDeck);
        swSharedAreaLarge  = findViewById(R.id.swSharedAreaLarge);
        swVibrate  = findViewById(R.id.swVibrate);
        swTakeCardsfaceDown = findViewById(R.id.swTakeCardsfaceDown);

        swAllowTakingsSharedCards.setChecked(_gameSettings.AllowTakingOfSharedCards);
        swAllowCardsBackToDeck.setChecked(_gameSettings.AllowCardBackToDeck);
        swSharedAreaLarge.setChecked(_gameSettings.SharedAreaLarger);
        swVibrate.setChecked(_gameSettings.VibrateOnCardDrawn);
        swTakeCardsfaceDown.setChecked(_gameSettings.CardsFaceDownOnDraw);

        NumberPicker nPkrJokers = findViewById(R.id.nbNumberOfJokers);
        // The minimum and maximum are set before the value because NumberPicker clamps setValue to
        // its current range, so the 0 to 6 range must exist first.
        nPkrJokers.setMinValue(0);
        nPkrJokers.setMaxValue(6);
        nPkrJokers.setValue(_gameSettings.NumberOfJokers);

    }

    public void SaveSettings(View view)
    {
        _gameSettings.AllowCardBackToDeck = swAllowCardsBackToDeck.isChecked();
        _gameSettings.AllowTakingOfSharedCards = swAllowTakingsSharedCards.isChecked();
        _gameSettings.SharedAreaLarger = swSharedAreaLarge.isChecked();
        _gameSettings.VibrateOnCardDrawn = swVibrate.isChecked();
        _gameSettings.CardsFaceDownOnDraw = swTakeCardsfaceDown.isChecked();

        // The picker is looked up again because onCreate kept it only in a local variable.
        NumberPicker nPkrJokers = findViewById(R.id.nbNumberOfJokers);
        _gameSettings.NumberOfJokers = nPkrJokers.getValue();

        _gameSettings.SaveToSharedPreferences(this);

        final Intent intent = new Intent();
        intent.putExtra("PublishSettings", true);
        setResult(RESULT_OK, intent);

        finish();

    }
}
