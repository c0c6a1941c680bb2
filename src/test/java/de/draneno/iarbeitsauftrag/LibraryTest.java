/*
 * Checks two library helpers under Robolectric: DecimalInputFilterDE as the filter of an EditText,
 * and StringHelper.replaceAll as it is used to put a namespace prefix on XML tags.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 23: the library parts no job passes through (Compress and JCPFunctions are on the jobs' paths). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void decimalFilterKeepsDigitsAndOneDecimalComma() {
        EditText menge = new EditText(RuntimeEnvironment.getApplication());
        menge.setFilters(new InputFilter[] {new DecimalInputFilterDE()});
        // Each piece is appended on its own, so the filter judges it against the text already
        // there. The second comma, "x" and "-" are all refused, which leaves "12,5".
        for (String typed : new String[] {"12", ",", "5", ",", "x", "-"}) menge.append(typed);
        assertEquals("12,5", menge.getText().toString());
        // Deleting the range 3 to 4 removes only the "5", and the trailing comma stays in the
        // field.
        menge.getText().delete(3, 4);
        assertEquals("12,", menge.getText().toString());
    }

    @Test
    public void replaceAllPrefixesTagsAsAddNameSpaceDoes() {
        // The expected results require that a "<" which opens "</" is left alone. Closing tags
        // therefore need the second pass with "</".
        String soap = StringHelper.replaceAll("<Auftrag><Nr>1</Nr></Auftrag>", "<", "<tns:");
        assertEquals("<tns:Auftrag><tns:Nr>1</Nr></Auftrag>", soap);
        // The second pass adds the prefix to closing tags and leaves the opening tags from the
        // first pass untouched.
        assertEquals("<tns:Auftrag><tns:Nr>1</tns:Nr></tns:Auftrag>", StringHelper.replaceAll(soap, "</", "</tns:"));
        assertEquals("ohne Tags", StringHelper.replaceAll("ohne Tags", "<", "<tns:"));
        // Opening and closing tags are told apart one by one, even where a closing tag comes
        // first.
        assertEquals("</Nr><tns:Nr>", StringHelper.replaceAll("</Nr><Nr>", "<", "<tns:"));
    }
}
