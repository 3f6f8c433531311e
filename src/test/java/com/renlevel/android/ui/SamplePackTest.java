/*
 * Tests the sample pack with three seeded samples (Snow White and Honey Oak of product 8521, Linen
 * of 8522) and a recorded order for Snow White. Per the code's own comment, the free allowance is
 * ten less the number of orders in MYORDERS. Samples already ordered come first with no checkbox,
 * and unordered ones are preselected up to the allowance. The tests cover ticking past the
 * allowance, a sample whose product is missing, resuming and recreating the screen, deleting down
 * to empty, order form validation, placing an order with the local shop, and an order the shop
 * refuses.
 */
package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.db.DataBaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SamplePackTest {

	private GalleryFlow flow;
	private SamplesActivity pack;

	@Before
	public void setUp() throws Exception {
		flow = new GalleryFlow();
		flow.addSample(8521, 21060, "Snow White");
		flow.addSample(8521, 21061, "Honey Oak");
		// Linen is the third row; with one recorded order, the default allowance is 9.
		flow.addSample(8522, 21070, "Linen");
		// Snow White was ordered before
		new DataBaseManager(flow.home).saveMyOrder(8521, 21060, "SO0001");
	}

	/**
	 * `getChildAt` indexes the rows currently laid out, which here is all of the short list.
	 */
	private ListView list() {
		return pack.findViewById(R.id.listView1);
	}

	private View row(int position) {
		return list().getChildAt(position);
	}

	private String text(int id) {
		return ((TextView) pack.findViewById(id)).getText().toString();
	}


	/**
	 * Taps a row's trash button, then confirms the `DialogFragment` tagged "dialog" through its
	 * positive button; idling after each step lets the delete and the list refresh run.
	 */
	private void confirmDelete(int position) {
		row(position).findViewById(R.id.sampleRowTrashButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) pack.getSupportFragmentManager().findFragmentByTag("dialog"))
				.getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void samplePackPutsOrderedFirstPreselectsTheAllowanceAndRefusesMore() {
		// Seven more orders on other products bring the total to eight, so the allowance is 10 - 8
		// = 2.
		for (int i = 0; i < 7; i++)
			new DataBaseManager(flow.home).saveMyOrder(9000 + i, 1, "SO0001");
		pack = flow.openSamplePack();
		assertEquals(3, list().getAdapter().getCount());
		// The ordered sample is listed first, with its checkbox hidden.
		assertEquals("Snow White", ((TextView) row(0).findViewById(R.id.sampleRowDescriptionTextView)).getText());
		assertEquals(View.GONE, row(0).findViewById(R.id.sampleRowSelectCheckBox).getVisibility());
		// ten free samples less the eight ordered
		assertEquals("2 of 2 Selected", text(R.id.textView2));
		// Both unordered samples fit in the allowance of 2, so both are preselected.
		assertTrue(((CheckBox) row(1).findViewById(R.id.sampleRowSelectCheckBox)).isChecked());

		((CheckBox) row(1).findViewById(R.id.sampleRowSelectCheckBox)).performClick();
		// Unticking row 1 gives "1 of 2", and ticking it again restores "2 of 2".
		assertEquals("1 of 2 Selected", text(R.id.textView2));
		((CheckBox) row(1).findViewById(R.id.sampleRowSelectCheckBox)).performClick();
		assertEquals("2 of 2 Selected", text(R.id.textView2));

		// The details button shows the product of row 1 (8521, 2" Wood Blinds) and its price for
		// the default size.
		row(1).findViewById(R.id.sampleRowDetailsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2\" Wood Blinds", text(R.id.sampleDetailsTitleTextView));
		assertEquals("Honey Oak", text(R.id.sampleDetailsTextView));
		assertEquals("$ 64.80", text(R.id.sampleDetailsPriceTextTextView));
	}

	@Test
	public void aTickPastTheAllowanceSaysTheCartIsFullAndOrderingNothingAsksToSelect() {
		// Eight more orders make nine, so the allowance is 10 - 9 = 1.
		for (int i = 0; i < 8; i++)
			new DataBaseManager(flow.home).saveMyOrder(9000 + i, 1, "SO0001");
		pack = flow.openSamplePack();
		assertEquals("1 of 1 Selected", text(R.id.textView2));
		CheckBox third = row(2).findViewById(R.id.sampleRowSelectCheckBox);
		// The single allowance is taken by row 1, so row 2 is not preselected.
		assertFalse(third.isChecked());
		// Ticking past the allowance shows the full-cart dialog and leaves the count unchanged.
		third.performClick();
		assertEquals("Sample Cart is full", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialogTitleTextView)).getText().toString());
		assertEquals("1 of 1 Selected", text(R.id.textView2));

		((CheckBox) row(1).findViewById(R.id.sampleRowSelectCheckBox)).performClick();
		// With none selected, the order button asks the user to select samples.
		assertEquals("0 of 1 Selected", text(R.id.textView2));
		pack.findViewById(R.id.bottomButton).performClick();
		assertEquals("Please select the samples you would like to order.", AppTestSupport.lastDialogText());
	}

	@Test
	public void aSampleWhoseProductIsGoneIsLeftOutAndTheRestAreListed() {
		// Product 9999 is not in the catalogue, so its sample is dropped: 3 seeded samples plus
		// Sky Blue make 4 rows, with Sky Blue last.
		flow.addSample(9999, 1, "Gone");
		flow.addSample(8522, 21071, "Sky Blue");
		pack = flow.openSamplePack();
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("Sky Blue", ((TextView) row(3).findViewById(R.id.sampleRowDescriptionTextView)).getText());
	}

	@Test
	public void comingBackToThePackShowsWhatWouldBeOrderedAndRecreatingItsDetailsKeepsRunning() {
		pack = flow.openSamplePack();
		((CheckBox) row(2).findViewById(R.id.sampleRowSelectCheckBox)).performClick();
		// Unticking preselected Linen gives "1 of 9".
		assertEquals("1 of 9 Selected", text(R.id.textView2));
		// After pause and resume, Linen is selected again and the count returns to "2 of 9".
		flow.samplesController.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		SamplesFragment fragment = (SamplesFragment) pack.getSupportFragmentManager()
				.findFragmentById(R.id.samplesContainerLayout);
		assertTrue(fragment.samples.get(2).isSelected);
		assertTrue(((CheckBox) row(2).findViewById(R.id.sampleRowSelectCheckBox)).isChecked());
		assertEquals("2 of 9 Selected", text(R.id.textView2));

		// The details page is open when the activity is recreated; afterwards the list still shows
		// the three samples.
		row(1).findViewById(R.id.sampleRowDetailsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pack = flow.samplesController.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void deletingTheLastSampleShowsTheNoticeThatCloses() {
		pack = flow.openSamplePack();
		// Deleting Linen (row 2) leaves 2 rows in both the table and the list.
		confirmDelete(2);
		assertEquals(2, DatabaseUtils.queryNumEntries(flow.app().database, "MY_SAMPLES"));
		assertEquals(2, list().getAdapter().getCount());
		// Deleting the remaining rows from the bottom up empties MY_SAMPLES; the empty-pack notice
		// then closes the screen on OK.
		confirmDelete(1);
		confirmDelete(0);
		assertEquals(0, DatabaseUtils.queryNumEntries(flow.app().database, "MY_SAMPLES"));
		assertTrue(AppTestSupport.lastDialogText().startsWith("No samples have been added yet."));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertTrue(pack.isFinishing());
	}

	/**
	 * Leaves `editText4` and `editText7` empty; the successful order below shows they are
	 * optional.
	 */
	private void fill(String firstName, String email) {
		((EditText) pack.findViewById(R.id.editText1)).setText(firstName);
		((EditText) pack.findViewById(R.id.editText2)).setText("Doe");
		((EditText) pack.findViewById(R.id.editText3)).setText("1 Example Rd");
		((EditText) pack.findViewById(R.id.editText5)).setText("Springfield");
		((EditText) pack.findViewById(R.id.editText6)).setText("00000");
		((EditText) pack.findViewById(R.id.editText8)).setText(email);
	}

	@Test
	public void orderMarksMissingFieldsThenPlacesTheOrderAndThePackShowsItOrdered() throws Exception {
		ShopServer shop = ShopServer.start();
		// Orders are counted first, because the shared server may already hold orders from other
		// tests.
		int ordersBefore = shop.orders.size();
		pack = flow.openSamplePack();
		assertEquals("2 of 9 Selected", text(R.id.textView2));
		// The first tap on the bottom button opens the order form with the two preselected
		// samples.
		pack.findViewById(R.id.bottomButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Tapping on an empty form marks the required fields, the first name and the email among
		// them.
		pack.findViewById(R.id.bottomButton).performClick();
		assertEquals("Value required", ((EditText) pack.findViewById(R.id.editText1)).getError().toString());
		assertEquals("Value required", ((EditText) pack.findViewById(R.id.editText8)).getError().toString());
		fill("Jane", "jane@");
		pack.findViewById(R.id.bottomButton).performClick();
		assertEquals("Please enter a valid email address.",
				((EditText) pack.findViewById(R.id.editText8)).getError().toString());
		// A malformed email blocks the order, so the shop receives nothing.
		assertEquals(ordersBefore, shop.orders.size());

		fill("Jane", "jane@mail.example");
		pack.findViewById(R.id.bottomButton).performClick();
		// Placing the order is asynchronous, so the test polls for the confirmation dialog.
		AppTestSupport.idleUntil(() -> AppTestSupport.lastDialogText().startsWith("Your free samples"));
		assertEquals(ordersBefore + 1, shop.orders.size());
		// MYORDERS now holds the seeded order plus the two ordered samples, 3 rows in all.
		assertEquals(3, DatabaseUtils.queryNumEntries(flow.app().database, "MYORDERS"));
		// The shop numbers orders as "SO" + (1000 + count): with 4 orders before, the new one is
		// SO1005. It carries the 2 samples.
		assertEquals(2, shop.orders.get("SO" + (1000 + ordersBefore + 1)).get("items").size());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// back on the sample pack: all three ordered, and the allowance is ten less three
		assertEquals("0 of 7 Selected", text(R.id.textView2));
		// With all three rows ordered, the allowance is 10 - 3 = 7 and none is selectable.
		for (int i = 0; i < 3; i++)
			assertEquals(View.GONE, row(i).findViewById(R.id.sampleRowSelectCheckBox).getVisibility());
	}

	@Test
	public void aRefusedOrderShowsTheShopsMessage() throws Exception {
		pack = flow.openSamplePack();
		// An order info page built with an empty sample list sends an order with no items; the
		// shop's refusal text is shown, and MYORDERS keeps only the seeded row.
		pack.getSupportFragmentManager().beginTransaction()
				.replace(R.id.samplesContainerLayout, new OrderInfoFragment("Order Info", new ArrayList<GenericDao>()))
				.commit();
		shadowOf(Looper.getMainLooper()).idle();
		fill("Jane", "jane@mail.example");
		pack.findViewById(R.id.bottomButton).performClick();
		AppTestSupport.idleUntil(() -> "Missing items.".equals(AppTestSupport.lastDialogText()));
		assertEquals(1, DatabaseUtils.queryNumEntries(flow.app().database, "MYORDERS"));
	}
}
