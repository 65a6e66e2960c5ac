/*
 * Shows the current user's substitute service: days left, occupied versus substitute positions,
 * the service date range and total positions, plus a rules statement rendered from an HTML string
 * resource. onCreate binds the views and immediately requests the user summary for the user id
 * stored in preferences. The response is written back to preferences before the fields are filled,
 * and a progress dialog covers the request until it succeeds or fails.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.Guard;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubstituteInfoActivity extends BaseActivity {
    private TextView timeTxt, totalPositionTxt, levelTxt, positionTxt,
            timeLeftTxt;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_substitute_info);
        positionTxt = (TextView) findViewById(R.id.position_txt);
        timeLeftTxt = (TextView) findViewById(R.id.time_left_txt);
        timeTxt = (TextView) findViewById(R.id.time_txt);
        totalPositionTxt = (TextView) findViewById(R.id.total_position_txt);
        TextView kanche_statement = (TextView) findViewById(R.id.kanche_statement);
        // The rules text is stored as HTML and rendered into styled text.
        kanche_statement.setText(Html.fromHtml(getResources().getString(R.string.substitute_rules)));
        loadUserInfo();
    }


    /**
     * Fills the views from the substitute info and vehicle statistics nested in the returned user;
     * e.g. 3 occupied of 10 substitute positions shows "3/10", and the total field shows 10
     * followed by the cars label.
     */
    private void loadUserInfo() {
        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", PreferencesUtils.getUserId(getContext()));
        getMerchantService().getUserSummary(parameters,
                new Callback<User>() {
                    @Override
                    public void success(User result, Response response) {
                        // Saved first, so preferences hold the fresh summary even if filling the
                        // views below fails.
                        PreferencesUtils.writeUser(getContext(), result);
                        User.SubstituteInfo substituteUser = result.getSubstituteUser();
                        timeLeftTxt.setText(substituteUser.getLeftDays() + "天");
                        User.UserSummary vehicleStatistics = result.getVehicleStatistics();
                        positionTxt.setText(vehicleStatistics.getOccupiedPosition() + "/" +
                                vehicleStatistics.getSubstitutePosition());
                        timeTxt.setText(DateUtils.formatToYearMonthDay(substituteUser.getServiceDate().getBegin()) + " - " +
                                DateUtils.formatToYearMonthDay(substituteUser.getServiceDate().getEnd()));
                        totalPositionTxt.setText(vehicleStatistics.getSubstitutePosition() + "辆车");
                        // Dismissed only after all fields are set.
                        dialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        dialog.dismiss();
                        Guard.handleError(getContext(), retrofitError);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
