/*
 * Robolectric tests that drive the main menu and its info screens by clicking views, options-menu
 * items and grid or list cells, then check which activity or intent each action started. The click
 * helper finds a view by its on-screen string, and started pops the next intent that the
 * activity's shadow recorded. ShadowBundled swaps Properties.getBundled for a static value, so one
 * test can force each single-mode launch. The image viewer test builds multi-pointer touch events
 * with touch and reads the zoom back from the image matrix with scale.
 */
package com.valralor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valralor.pass.models.Properties;
import com.valralor.pass.models.Question;
import com.valralor.passengine.emtpasslite.R;

import net.normenex.android.widgets.ImageViewer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Calendar;

/** Main menu, related products, about, follow us and the image viewer, on the sample content. */
public class InfoScreensTest extends AppTest {

	/**
	 * setup() takes the activity through create, start and resume and lays it out, so its views
	 * can be found and clicked.
	 */
	static Activity mainMenu() {
		return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	/** Clicks the view showing the given text, as a user would. */
	static void click(Activity activity, int textId) {
		// findViewsWithText matches views whose text contains the string, ignoring case.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws if nothing matched, and performClick returns true only when the view has a
		// click listener, so a label with no action fails the test.
		assertTrue(found.get(0).performClick());
	}

	static Intent started(Activity from) {
		// Each call takes the intent out of the shadow's queue, so a second call returns the next
		// one, or null if nothing else was started.
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void mainMenuButtonsOpenTheirMenus() throws Exception {
		Activity menu = mainMenu();
		click(menu, R.string.exam_label);
		assertEquals(ExamMenuActivity.class, next(menu).getClass());
		click(menu, R.string.review_label);
		Activity review = next(menu);
		// The review screen is checked by its title prefix, not by its class.
		assertTrue(((TextView) review.findViewById(R.id.title_label)).getText().toString().startsWith("REVIEW"));
		click(menu, R.string.study_label);
		assertEquals(StudyMenuActivity.class, next(menu).getClass());
	}

	@Implements(Properties.class)
	public static class ShadowBundled {
		/**
		 * Static, so every Properties instance reports the same value, which must be set before
		 * the activity reads it.
		 */
		static int value;

		@Implementation
		protected Integer getBundled() {
			return value;
		}
	}

	@Test
	@Config(shadows = ShadowBundled.class, instrumentedPackages = "com.valralor.pass.models")
	public void singleModeGoesStraightToItsMenu() {
		// The array index is the bundled mode: for example, value 1 expects ReviewMenuActivity to
		// be started.
		Class<?>[] menus = {ExamMenuActivity.class, ReviewMenuActivity.class, StudyMenuActivity.class};
		for (int mode = 0; mode < menus.length; mode++) {
			ShadowBundled.value = mode;
			// Only create() runs, because the menu starts the single section and finishes during
			// onCreate.
			Activity menu = Robolectric.buildActivity(MainMenuActivity.class).create().get();
			assertEquals(menus[mode].getName(), started(menu).getComponent().getClassName());
			assertTrue(menu.isFinishing());
		}
	}

	@Test
	public void mainMenuShowsProductsAndTapOpensStorePage() {
		Activity menu = mainMenu();
		AdapterView<?> grid = (AdapterView<?>) menu.findViewById(R.id.product_grid);
		assertEquals(3, grid.getAdapter().getCount());
		// The child count matching the adapter count shows that all three products were laid out,
		// not only counted.
		assertEquals(3, grid.getChildCount());
		// Builds a fresh cell for position 1 and reads its name.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("CPR Coach", ((TextView) cell.findViewById(R.id.product_name)).getText().toString());
		// Clicks position 1 with id 1, which must open that product's store page.
		grid.performItemClick(cell, 1, 1);
		Intent store = started(menu);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.cprcoach", store.getDataString());
	}

	@Test
	public void settingsThatFailToLoadGiveNoProductsAddress() {
		// Reports a package name that is not installed, so Properties cannot load its settings.
		Context elsewhere = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return "no.such.app";
			}
		};
		assertEquals("", new Properties(elsewhere).getRelatedProductsUrl());
	}

	@Test
	public void aboutChooserOpensAboutScreenAndProductsList() throws Exception {
		Activity menu = mainMenu();
		// The options-menu About item opens a chooser, whose own About item starts the about
		// screen straight away.
		shadowOf(menu).clickMenuItem(R.id.about);
		Activity chooser = next(menu);
		shadowOf(chooser).clickMenuItem(R.id.about);
		assertEquals(AboutViewActivity.class.getName(), started(chooser).getComponent().getClassName());

		// The chooser's about button also opens the about screen, so a second screen is reached
		// this way.
		click(chooser, R.string.about_button_label);
		Activity about = next(chooser);
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.version_label)).getText().toString());
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertTrue(((TextView) about.findViewById(R.id.copyright_text)).getText().toString().contains("2011-" + year));
		assertTrue(about.findViewById(R.id.logo).isShown());
		click(about, R.string.contact_us_label);
		Intent mail = started(about);
		// Contact us sends a chooser, and the actual send intent sits inside it under
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@studyapp.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(chooser, R.string.products_button_label);
		// The cast fails if the products button started any other activity.
		ProductsListActivity products = (ProductsListActivity) next(chooser);
		ListView list = products.getListView();
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("First Aid Guide", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		// The row's icon must be a decoded bitmap.
		assertTrue(((ImageView) row.findViewById(R.id.list_icon)).getDrawable() instanceof BitmapDrawable);
		list.performItemClick(row, 0, 0);
		assertEquals("market://details?id=com.example.firstaidguide", started(products).getDataString());
	}

	@Test
	public void followUsButtonsOpenAddresses() throws Exception {
		Activity menu = mainMenu();
		shadowOf(menu).clickMenuItem(R.id.follow);
		Activity follow = next(menu);

		// The two arrays run in parallel: labels[i] must open addresses[i].
		int[] labels = {R.string.web_action_label, R.string.twitter_action_label, R.string.facebook_action_label};
		String[] addresses = {"https://www.example.com/", "https://twitter.com/example", "https://www.facebook.com/example"};
		for (int i = 0; i < labels.length; i++) {
			click(follow, labels[i]);
			assertEquals(addresses[i], started(follow).getDataString());
		}
		// The logo opens the same address as the web button.
		follow.findViewById(R.id.logo).performClick();
		assertEquals("https://www.example.com/", started(follow).getDataString());
		click(follow, R.string.menu_return_label);
		assertTrue(follow.isFinishing());
	}

	@Test
	public void imageViewerShowsQuestionImageAndZooms() {
		// Question 102 is one with an image.
		Question question = Question.forQuestionId(102L);
		Intent intent = new Intent().putExtra(ImageViewer.EXTRA_DATA_FILE_NAME, question.questionImageDataFileName)
			.putExtra(ImageViewer.EXTRA_FILE_CONTENT_TYPE, question.questionImageDataContentType);
		ActivityController<ImageViewer> controller = Robolectric.buildActivity(ImageViewer.class, intent).setup();
		// The window gets focus before the scale is read.
		controller.windowFocusChanged(true);
		ImageView view = (ImageView) controller.get().findViewById(R.id.image_view);
		// The image is 64 pixels wide, so a fitted scale above 1 shows it was enlarged to fit the
		// view.
		assertEquals(64, view.getDrawable().getIntrinsicWidth());
		float fitted = scale(view);
		assertTrue(fitted > 1);

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer's index, 1, is shifted into the action, making this a second finger
		// down 50 px to the right of the first.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
		// The fingers move from 50 to 55 px apart, a ratio of 55/50 = 1.1, so the expected zoom is
		// the fitted scale times 1.1.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 155, 100));
		assertEquals(fitted * 1.1f, scale(view), 0.01f);
		controller.windowFocusChanged(false).windowFocusChanged(true); // back from a dialog: the zoom stays
		assertEquals(fitted * 1.1f, scale(view), 0.01f);
	}

	/**
	 * Reads the horizontal scale from the 3x3 image matrix, whose nine values are in row-major
	 * order.
	 */
	static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * xy holds x,y pairs, one per pointer, with pointer ids 0, 1 and so on; an odd trailing value
	 * is dropped by the halving.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The times, meta state, buttons, device, edge flags, source and flags are 0, and the x
		// and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
