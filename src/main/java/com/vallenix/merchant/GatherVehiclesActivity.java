/*
 * Hosts the list of local draft vehicles and offers a menu action that opens the first editor step
 * for a new vehicle. onCreate adds LocalVehiclesFragment to the content frame on first creation
 * only. The menu shows the add item and hides done. Choosing add logs an analytics event and
 * starts the editor for a result under Consts.EDIT_VEHICLE.
 */
package com.vallenix.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.fragments.LocalVehiclesFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * The gathered (local draft) vehicles: hosts LocalVehiclesFragment, and its menu opens the editor
 * for a new vehicle. The fragment reloads the drafts when it resumes, so a vehicle saved in the
 * editor shows on return.
 */
public class GatherVehiclesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gather);
        setTitle(R.string.title_gather_vehicles);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gather_content_frame, new LocalVehiclesFragment())
                    .commit();
        }
    }

    /**
     * Reuses the shared main menu: the add item is shown, the done item is not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItemAdd = menu.findItem(R.id.action_new_vehicle);
        MenuItem menuItemDone = menu.findItem(R.id.action_done);
        menuItemAdd.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_plus).build());
        menuItemDone.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_vehicle) {
            // The event name comes from a string resource and is sent before the editor opens.
            MobclickAgent.onEvent(this, getString(R.string.Event_QuickAdd));

            Intent intent = new Intent(this, VehicleEditorStep1Activity.class);
            // Started for a result with the request code Consts.EDIT_VEHICLE.
            startActivityForResult(intent, Consts.EDIT_VEHICLE);
            // The editor slides in from the bottom while this screen slides out at the top.
            overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
