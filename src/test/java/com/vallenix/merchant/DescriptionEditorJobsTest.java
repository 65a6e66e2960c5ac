/*
 * Robolectric tests for the vehicle description editor, both the full screen and the dialog. Each
 * test builds the screen with the same extras the vehicle editor sends, then clicks star ratings,
 * highlight buttons, the menu item and alert buttons. Expected texts are taken from the app's
 * string arrays instead of being written out. The main looper is idled wherever a click posts
 * work, such as a dialog answer or a grid laying out its children, before results are read.
 */
package com.vallenix.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.vallenix.merchant.dialogs.VehicleDescriptionEditDialog;
import com.vallenix.merchant.domain.VehicleDescHighlight;
import com.vallenix.merchant.domain.VehicleDescIndividual;
import com.vallenix.merchant.domain.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 14: the description editor (screen and dialog). */
@RunWith(RobolectricTestRunner.class)
public class DescriptionEditorJobsTest {

    /**
     * The expected description texts are built from these resources.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Opens the editor with the extras VehicleEditorStep2Activity sends for a draft. */
    private VehicleDescriptionEditActivity open(String content) {
        Vehicle draft = new Vehicle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleDescriptionEditActivity.class)
                .putExtra("content", content)
                .putExtra("individualList", (java.io.Serializable) draft.getDesc().getIndividualList())
                .putExtra("highlightList", (java.io.Serializable) draft.getDesc().getHighlightList());
        return Robolectric.buildActivity(VehicleDescriptionEditActivity.class, intent).setup().get();
    }

    private static void star(VehicleDescriptionEditActivity a, int ratingId, int starId) {
        // Each rating view contains star views with the same ids, so the star is found inside the
        // given rating.
        a.findViewById(ratingId).findViewById(starId).performClick();
    }

    private static EditText text(VehicleDescriptionEditActivity a) {
        return (EditText) a.findViewById(R.id.txt_desc);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs work posted by the dialog's button handler before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        // Message text of the most recent alert dialog, used to check what a refusal names.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void starsAndHighlightsWriteTheDescriptionTheEditorReturns() {
        VehicleDescriptionEditActivity a = open("");
        // Star 2 on the first rating and star 3 on the third pick entries 2 and 3 of their text
        // arrays. The description is those two entries joined with nothing between them.
        star(a, R.id.evaluateview_1, R.id.evaluatestar_2);
        star(a, R.id.evaluateview_3, R.id.evaluatestar_3);
        String expected = res.getStringArray(R.array.star_content_waiguan)[2]
                + res.getStringArray(R.array.star_content_dongli)[3];
        assertEquals(expected, text(a).getText().toString());

        // Idled so the highlight grid has laid out its children before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        GridView highlights = (GridView) a.findViewById(R.id.grid_view_highligh);
        highlights.getChildAt(1).findViewById(R.id.bt_highligh).performClick();

        // The done menu item finishes the screen with the result code and the new text, marks and
        // highlights as extras.
        shadowOf(a).clickMenuItem(R.id.action_next_step);
        assertEquals(VehicleDescriptionEditActivity.RESULT_CODE_DESCRIPTION, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(expected, result.getStringExtra("newcontent"));
        List<VehicleDescIndividual> marks = (List<VehicleDescIndividual>) result.getSerializableExtra("newindividual");
        assertEquals(2, marks.get(0).getMark());
        assertEquals(3, marks.get(2).getMark());
        // The untouched middle rating keeps mark 0.
        assertEquals(0, marks.get(1).getMark());
        List<VehicleDescHighlight> chosen = (List<VehicleDescHighlight>) result.getSerializableExtra("newhighlight");
        assertTrue(chosen.get(1).isSelected());
        assertFalse(chosen.get(0).isSelected());
        assertTrue(a.isFinishing());
    }

    @Test
    public void doneRefusesShortTextPhoneNumbersAndListedWords() {
        VehicleDescriptionEditActivity a = open("");
        // Short text gets a field error, not a dialog.
        text(a).setText("  车况很好  ");
        shadowOf(a).clickMenuItem(R.id.action_next_step);
        assertEquals(res.getString(R.string.error_desc_limit), text(a).getError().toString());

        // A phone number in the text is refused, and the dialog quotes the number.
        text(a).setText("一手车，车况很好，欢迎来电13912345678看车");
        shadowOf(a).clickMenuItem(R.id.action_next_step);
        assertTrue(latestDialogMessage().contains("13912345678"));

        text(a).setText("一手车，车况很好，手续齐全，无套牌，欢迎看车");
        shadowOf(a).clickMenuItem(R.id.action_next_step);
        // A word from the list is refused, and the dialog quotes it.
        assertTrue(latestDialogMessage().contains("\"套牌\""));
        assertFalse(a.isFinishing());
    }

    @Test
    public void starChangeAsksBeforeOverwritingHandWrittenText() {
        // Opening with text already written makes a star change ask before replacing that text.
        String own = "自己写的车况描述，车况很好";
        VehicleDescriptionEditActivity a = open(own);
        star(a, R.id.evaluateview_2, R.id.evaluatestar_1);
        // Answering no keeps the written text, but the rating's label still moves to the first
        // star value.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(own, text(a).getText().toString());
        TextView stars = (TextView) a.findViewById(R.id.evaluateview_2).findViewById(R.id.module_content);
        assertEquals(res.getStringArray(R.array.star_value)[0], stars.getText().toString());

        star(a, R.id.evaluateview_2, R.id.evaluatestar_1);
        // Answering yes replaces the text with entry 1 of this rating's array; star 1 maps to
        // content index 1 but to value index 0.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(res.getStringArray(R.array.star_content_neishi)[1], text(a).getText().toString());
    }

    @Test
    public void dialogTemplateIsCheckedAndDelivered() {
        // A bare FragmentActivity is enough to host the dialog fragment.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String[] delivered = new String[1];
        VehicleDescriptionEditDialog dialog = new VehicleDescriptionEditDialog();
        dialog.setContent("");
        // The single-element array lets the lambda record what the dialog delivers.
        dialog.setListener(description -> delivered[0] = description);
        dialog.show(host.getSupportFragmentManager(), "desc");
        // Idled so the dialog is shown and its views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getDialog().getWindow().getDecorView();
        EditText desc = (EditText) root.findViewById(R.id.txt_desc);
        View done = root.findViewById(R.id.btn_action_done);

        // A landline-style number is refused the same way as a mobile number.
        desc.setText("车况很好，联系0571-88886666");
        done.performClick();
        assertTrue(latestDialogMessage().contains("0571-88886666"));
        desc.setText("车况很好，手续齐全，不是走私车，欢迎看车");
        done.performClick();
        assertTrue(latestDialogMessage().contains("走私车"));
        // Refused text is never delivered to the listener.
        assertNull(delivered[0]);

        GridView templates = (GridView) root.findViewById(R.id.grid_view);
        // Clicking the first template fills the field with entry 0 of the template array.
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        String template = res.getStringArray(R.array.vehicle_desc_template_contents)[0];
        assertEquals(template, desc.getText().toString());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(template, delivered[0]);
        // Delivering the text also dismisses the dialog.
        assertFalse(dialog.isAdded());
    }
}
