package com.prireria.ipvpack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prireria.ipvpack.Activities.FastMoveActivity;
import com.prireria.ipvpack.Activities.HomepageActivity;
import com.prireria.ipvpack.Classes.HttpUtils;
import com.prireria.ipvpack.Classes.Utils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FastMoveTest {

    private Backend backend;
    private FastMoveActivity fm;

    @Before
    public void setUp() throws Exception {
        // The app keeps its DBManager in statics set once per process; Robolectric gives each
        // test a fresh database, so they are cleared to follow it.
        clear(HttpUtils.class.getDeclaredField("dbmanager"));
        clear(Utils.class.getDeclaredField("myDB"));
        backend = TestSupport.startBackend();
        TestSupport.login("1234");
    }

    private static void clear(Field f) throws IllegalAccessException {
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** After a sync, Home: warehouse 01's card, then the fast-movement card with this title. */
    private FastMoveActivity open(String cardTitle) {
        HomepageActivity home = TestSupport.syncedHome();
        ViewGroup container = home.findViewById(R.id.activity_home_container);
        TestSupport.waitFor(() -> card(container, "01") != null);
        card(container, "01").performClick();
        TestSupport.waitFor(() -> card(container, cardTitle) != null);
        card(container, cardTitle).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FastMoveActivity.class.getName(), next.getComponent().getClassName());
        fm = Robolectric.buildActivity(FastMoveActivity.class, next).setup().get();
        return fm;
    }

    private static View card(ViewGroup container, String title) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            TextView t = child.findViewById(R.id.card_menu_operation_title);
            if (t == null) t = child.findViewById(R.id.card_menu_title);
            if (t != null && title.contentEquals(t.getText())) return child;
        }
        return null;
    }

    private TextView field(int id) {
        return fm.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private int colour(int id) {
        return ((ColorDrawable) field(id).getBackground()).getColor();
    }

    private void assertToast(int string) {
        assertEquals(fm.getString(string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsBothWarehousesInTheirColoursAndTheLocators() {
        open("TRASF01-03 01<-->03");
        assertEquals("01", text(R.id.activity_fastmove_warehouse_start));
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_start));
        assertEquals("03", text(R.id.activity_fastmove_warehouse_end));
        assertEquals("03-DEFAULT", text(R.id.activity_fastmove_location_code_end));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_warehouse_start));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_location_code_start));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_warehouse_end));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_location_code_end));
    }

    @Test
    public void switchSwapsTheTwoEndsAndSwitchingAgainRestoresThem() {
        open("TRASF01-03 01<-->03");
        fm.findViewById(R.id.button_switch).performClick();
        assertEquals("03", text(R.id.activity_fastmove_warehouse_start));
        assertEquals("03-DEFAULT", text(R.id.activity_fastmove_location_code_start));
        assertEquals("01", text(R.id.activity_fastmove_warehouse_end));
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_end));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_warehouse_start));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_location_code_start));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_warehouse_end));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_location_code_end));

        fm.findViewById(R.id.button_switch).performClick();
        assertEquals("01", text(R.id.activity_fastmove_warehouse_start));
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_start));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_warehouse_start));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_location_code_end));
    }

    @Test
    public void defaultButtonsFillEachWarehousesDefaultLocator() {
        open("CARICO06 01<-->06");
        assertEquals("01-SPEDIZIONE", text(R.id.activity_fastmove_location_code_start));
        field(R.id.activity_fastmove_location_code_end).setText("");
        fm.findViewById(R.id.activity_picking_button_location_start).performClick();
        fm.findViewById(R.id.activity_picking_button_location_end).performClick();
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_start));
        assertEquals("06-BAIA-IN", text(R.id.activity_fastmove_location_code_end));
    }

    @Test
    public void scansFillTheEmptyEndOfTheirWarehouseAndTheProduct() {
        open("TRASF01-03 01<-->03");
        field(R.id.activity_fastmove_location_code_start).setText("");
        field(R.id.activity_fastmove_location_code_end).setText("");

        TestSupport.scan("C0101");
        assertToast(R.string.wrong_locator);
        assertEquals("", text(R.id.activity_fastmove_location_code_start));
        TestSupport.scan("A0101");
        assertEquals("01-A-01-01", text(R.id.activity_fastmove_location_code_start));
        TestSupport.scan("01-B-01-01");
        assertToast(R.string.wrong_locator);
        assertEquals("", text(R.id.activity_fastmove_location_code_end));
        TestSupport.scan("C0101");
        assertEquals("03-C-01-01", text(R.id.activity_fastmove_location_code_end));

        TestSupport.scan("GRAN-PP;Granulo polipropilene;LG2401;31/12/2025;200;8;OK;EPAL");
        assertEquals("GRAN-PP", text(R.id.activity_fastmove_product_code));
        assertEquals("LG2401", text(R.id.activity_fastmove_product_lot));
        assertEquals("200", text(R.id.activity_fastmove_product_qta));
        assertEquals("EPAL", text(R.id.activity_fastmove_product_pallet));

        TestSupport.scan("NIENTE-DI-NOTO");
        assertToast(R.string.invalid_qrcode);
    }
}
