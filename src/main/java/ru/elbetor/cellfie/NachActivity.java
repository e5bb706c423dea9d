/*
 * Starts PoehaliActivity as soon as it is created and then finishes, so this activity does not
 * remain on the back stack.
 */
package ru.elbetor.cellfie;

import android.content.Intent;
import android.os.Bundle;

public class NachActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PoehaliActivity.class);
        startActivity(intent);
        finish();
    }
}
