/*
 * Tests the room gallery, seeded with Kitchen (product 8521) and then Bedroom (8522). The first
 * test covers the grid listing, the Select All toggle, sharing with nothing selected, sharing and
 * then deleting the checked room, and opening the room that remains in the pager. The second
 * swipes the pager, deletes page by page, and checks that emptying the gallery shows a notice
 * whose OK closes the screen.
 */
package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RoomGalleryTest {

	private GalleryFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new GalleryFlow();
		flow.addRoom("Kitchen", 8521, 21061, "Honey Oak");
		flow.addRoom("Bedroom", 8522, 21071, "Sky Blue");
	}

	/**
	 * The nav bar title follows the room on the pager's current page.
	 */
	private static String title(RoomGalleryActivity gallery) {
		return ((TextView) gallery.findViewById(R.id.navBarTitle)).getText().toString();
	}


	/**
	 * The delete confirmation is a `DialogFragment` tagged "dialog". Pressing its positive button
	 * and then idling lets the delete and the view refresh run before the caller checks.
	 */
	private static void confirm(RoomGalleryActivity gallery) {
		AlertDialog dialog = (AlertDialog) ((DialogFragment) gallery.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void galleryListsRoomsSelectsAllDeletesCheckedAndOpensARoom() {
		RoomGalleryActivity gallery = flow.openGallery();
		GridView grid = GalleryFlow.grid(gallery);
		assertEquals(2, grid.getAdapter().getCount());
		// Each grid cell's checkbox carries the room's name; cell 0 is the first room inserted.
		assertEquals("Kitchen", ((CheckBox) grid.getChildAt(0).findViewById(R.id.roomGallaryItemTextView)).getText());

		TextView selectAll = gallery.findViewById(R.id.navBarRightButton);
		assertEquals("Select All", selectAll.getText().toString());
		// Select All sets `isSelected` on every item and switches the label to Deselect All; a
		// second tap clears them and switches it back.
		selectAll.performClick();
		assertEquals("Deselect All", selectAll.getText().toString());
		assertTrue(gallery.wishListItems.get(0).isSelected && gallery.wishListItems.get(1).isSelected);
		selectAll.performClick();
		assertEquals("Select All", selectAll.getText().toString());

		TryItNowFlow.selectMenuItem(gallery, "Share");
		// With nothing checked, Share only shows a notice.
		assertEquals("No items selected", AppTestSupport.lastDialogText());

		// Checking cell 1 selects Bedroom, so the email body names Bedroom.jpg and its colour
		// label.
		grid.getChildAt(1).findViewById(R.id.roomGallaryItemTextView).performClick();
		TryItNowFlow.selectMenuItem(gallery, "Share");
		ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogEmail).performClick();
		Intent email = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("Bedroom.jpg") && body.contains("Color:\tSky Blue"));

		// Delete removes the checked room from both the ROOMGALLERY table and the grid, leaving 1
		// room.
		TryItNowFlow.selectMenuItem(gallery, "Delete");
		confirm(gallery);
		assertEquals(1, DatabaseUtils.queryNumEntries(flow.app().database, "ROOMGALLERY"));
		assertEquals(1, grid.getAdapter().getCount());

		// Opening the remaining room gives a pager with one page, titled Kitchen.
		grid.getChildAt(0).findViewById(R.id.gridViewItemConfirmSamplesImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = gallery.findViewById(R.id.roomGalleryViewPager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("Kitchen", title(gallery));
	}

	@Test
	public void pagerSwipesAndDeletesAndAnEmptiedGalleryCloses() {
		RoomGalleryActivity gallery = flow.openGallery();
		GalleryFlow.grid(gallery).getChildAt(0).findViewById(R.id.gridViewItemConfirmSamplesImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = gallery.findViewById(R.id.roomGalleryViewPager);
		// Page 1 is Bedroom, the second room inserted.
		pager.setCurrentItem(1);
		assertEquals("Bedroom", title(gallery));

		// Deleting the current page drops that room, and the pager shows the one left.
		TryItNowFlow.selectMenuItem(gallery, "Delete");
		confirm(gallery);
		assertEquals("Kitchen", title(gallery));
		// Deleting the last room empties the table and shows the empty-gallery notice; its OK
		// finishes the activity.
		TryItNowFlow.selectMenuItem(gallery, "Delete");
		confirm(gallery);
		assertEquals(0, DatabaseUtils.queryNumEntries(flow.app().database, "ROOMGALLERY"));
		assertTrue(AppTestSupport.lastDialogText().startsWith("There are no images in your gallery yet."));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertTrue(gallery.isFinishing());
	}
}
