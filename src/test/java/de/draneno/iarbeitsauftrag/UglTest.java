/*
 * Takes a wholesaler's basket into the loaded WARTUNG order. The basket button shows only after
 * the settings screen returns ShowUGLButton set to true. A click lists the open baskets in a
 * SelListView, and choosing one lists its positions. Choosing a position adds all of the basket's
 * positions to the order, saves it and records the order's GUID in the office's basket file. The
 * second test deletes that basket file at the office between listing and choosing.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 22: a wholesaler's basket (UGL) taken into the loaded order. */
@RunWith(RobolectricTestRunner.class)
public class UglTest {

    /**
     * The basket's header file is attachments/KORB.xml, and its positions are in a file inside the
     * folder of the same name.
     */
    static final String KORB = "e5f6a7b8-c9d0-4e1f-8a2b-3c4d5e6f7a81";

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;

    /** The SelListView the main screen started: taps that row, hands the result back; its rows' texts. */
    String[] choose(int row) {
        // The SelListView is built from the Intent the main screen started it with.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SelListView l = Robolectric.buildActivity(SelListView.class, request).setup().get();
        shadowOf(l).setCurrentFocus(l.findViewById(R.id.editSuchen));
        ListView rows = l.findViewById(R.id.listViewSEL);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row's view is built to read its textAuftrag text before the click closes the
            // list.
            texts.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textAuftrag)).getText().toString());
        }
        shadowOf(rows).performItemClick(row);
        // The list's result goes back to MainActivity as the reply to its own request.
        shadowOf(main).receiveResult(request, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        AppHost.settle();
        return texts.toArray(new String[0]);
    }

    /** The settings screen turns ShowUGLButton on: the main screen shows the basket button. */
    View uglButton() {
        View button = main.findViewById(R.id.imageButtonUGLAuswahl);
        // The button starts invisible, while ShowUGLButton is not yet on.
        assertEquals(View.INVISIBLE, button.getVisibility());
        main.editKonfiguration();
        ArrayList<String> on = new ArrayList<>(List.of("true"));
        // The reply looks like one from the settings screen: key ShowUGLButton with the edited
        // value "true".
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("Keys", "ShowUGLButton").putStringArrayListExtra("Edited", on));
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    @Test
    public void basketPositionsAreAddedToTheOrderAndTheBasketAssignedToIt() throws Exception {
        Path korb = Paths.get("target/office/attachments", KORB, "B20250804-0001.xml");
        // The quantity becomes 2.5 to test decimal handling. The row shows it as "2,5", and the
        // saved order keeps "2.5".
        Files.writeString(korb, Files.readString(korb).replace("<Menge>2</Menge>", "<Menge>2.5</Menge>"));
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        View button = uglButton();

        button.performClick();
        AppHost.settle();
        // The first choice picks the one basket, shown as date and time above the text. The second
        // picks from its three positions.
        assertArrayEquals(new String[] {"04.08.2025 10:00\nWartung Berger V-556677"}, choose(0));
        assertArrayEquals(new String[] {"2,5 100200 Ölfilter-Einsatz Siku, 50 µm", "1 100310 Brennerdüse 0,50 gph 60° S",
                "1 200455 Dichtungssatz Brenner Flansch und Deckel"}, choose(0));

        // WARTUNG's 3 positions plus the basket's 3 make 6.
        assertEquals(6, main.Positionen.size());
        String order = new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), "S_" + OrdersTest.WARTUNG + ".xml").toPath()), "UTF-8");
        assertTrue(order.contains("<ArtikelNr>200455</ArtikelNr>"));
        assertTrue(order.contains("<Menge>2.5</Menge>"));
        // The basket is assigned to the order in the office's header file.
        assertTrue(Files.readString(Paths.get("target/office/attachments", KORB + ".xml"))
                .contains("<AuftragsGUID>" + OrdersTest.WARTUNG + "</AuftragsGUID>"));

        main.ladeAuftrag(OrdersTest.WASSERHAHN);
        AppHost.settle();
        button.performClick();
        AppHost.settle();
        // The assigned basket is no longer offered, so the click opens no list.
        assertNull(shadowOf(main).getNextStartedActivityForResult()); // no basket left to choose
    }

    @Test
    public void basketWithdrawnByTheOfficeMeanwhileIsReportedAndChangesNothing() throws Exception {
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        uglButton().performClick();
        AppHost.settle();
        // The basket is withdrawn after the list has shown it but before it is chosen.
        Files.delete(Paths.get("target/office/attachments", KORB + ".xml"));
        choose(0);

        assertEquals("Konnte Warenkorb nicht abrufen!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Nothing is added, so the order keeps its 3 positions.
        assertEquals(3, main.Positionen.size());
    }
}
