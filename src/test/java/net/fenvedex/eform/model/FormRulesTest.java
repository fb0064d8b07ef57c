/*
 * Tests form rules by parsing small JSON forms through GuestModeDataPasser and then driving their
 * fields directly or through card fragments. The JSON is written with single quotes, which are
 * turned into double quotes before parsing. Tests that add fragments must call cardsOf first,
 * because it creates the hosting activity kept in the cards field. HTTP-request events point at a
 * loopback HttpServer started by answering. The tests poll with await until the reply has filled
 * the target field, and stop the server in a finally block.
 */
package net.fenvedex.eform.model;

import static net.fenvedex.eform.OnlineServerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.data.GuestModeDataPasser;
import net.fenvedex.eform.re.customviews.var.ReEventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of a form parsed as the app parses it: required fields per page, calculated fields, and on the phone's cards
 * number bounds and HTTP requests that fill other fields.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    /**
     * The Robolectric application, used to reach raw resources and to build the parser, the
     * database-free managers and the request queue.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until cardsOf runs. Each cardsOf call replaces it with a newly set-up activity whose
     * content view hosts the card fragments.
     */
    private FragmentActivity cards;

    @Test
    public void requiredFieldsHoldTheirPageUntilFilled() {
        // Parses the shipped sample form from its raw resource, as the guest mode does.
        FormBean form = new GuestModeDataPasser(context)
                .getForm(context.getResources().openRawResource(R.raw.sample_form_eform_join));
        ResourceBean first = form.resources.get(0);
        ResourceBean second = form.resources.get(1);
        AbstractField name = field(first, "name");
        // With nothing filled, both pages fail their required check and the name field reports an
        // error state.
        assertFalse(first.checkValidationRequired(null));
        assertFalse(second.checkValidationRequired(null));
        assertTrue(name.getStateError());

        name.value = "Kim";
        // Filling the name clears its error, but the first page still fails until its agree
        // checkbox is also checked.
        assertFalse(first.checkValidationRequired(null));
        assertFalse(name.getStateError());
        ((CheckBase) field(first, "agree")).isChecked = true;
        assertTrue(first.checkValidationRequired(null));
        ((SignField) field(second, "signature")).signData = new byte[]{1};
        assertTrue(second.checkValidationRequired(null));

        // clearing all fields (card screen) puts a select back on its default option
        SelectField plan = (SelectField) field(new GuestModeDataPasser(context).getForm(context.getResources()
                .openRawResource(R.raw.sample_storage_eform_join)).resources.get(0), "plan");
        // dataInit resets the select to its default option, giving the text "Standard" and the
        // value "standard".
        plan.dataInit();
        assertEquals("Standard/standard", plan.text + "/" + plan.value);
    }

    @Test
    public void calculatedFieldFollowsItsSources() {
        FormBean form = calculatorForm();
        ResourceBean page = form.resources.get(0);
        // Registers the page's fields with an activity that is never set up, so the calculate
        // event can find its source and target fields.
        AppData.initFillFormData(Robolectric.buildActivity(Activity.class).get(), form.resources);

        // Uses the formula {0}*{1}/8 rounded to one decimal place. For example, 10,000*3/8 = 3750
        // shows as "3,750", and 1,250*3/8 = 468.75 rounds to "468.8". An empty quantity yields
        // "0".
        assertEquals("3,750", calculate(page, "10,000", "3"));
        assertEquals("468.8", calculate(page, "1,250", "3"));
        assertEquals("0", calculate(page, "1,250", ""));
    }

    @Test
    public void numberFieldsWithoutBoundsOrFormatsTakeZeroAndNegatives() throws Exception {
        ResourceBean page = calculatorForm().resources.get(0);
        TextField quantity = (TextField) field(page, "qty");
        // With no bounds or format set, checkValidationInput hands back zero and negative input
        // unchanged, for the number quantity as well as the currency price.
        assertEquals("0", quantity.checkValidationInput("0"));
        assertEquals("-3", quantity.checkValidationInput("-3"));
        assertEquals("0", ((TextField) field(page, "price")).checkValidationInput("0"));
    }

    @Test
    public void numberCardOverADecimalBoundSaysSo() {
        // Inserts 'maxNumber':'2.5' just before the control's 'events' key, so the rate card has a
        // decimal upper bound that an input of 3 exceeds.
        AbstractField rate = field(cardsOf("{'id':'rate','order':1,'controls':["
                + text("rate", "number", "").replace("'events'", "'maxNumber':'2.5','events'") + "]}"), "rate");
        Fragment card = ((TextField) rate).createFragment();
        // commitNow attaches the card at once, so its getView is not null on the next line.
        cards.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();

        ((EditText) card.getView().findViewById(R.id.editText)).setText("3");
        assertTrue(((TextView) card.getView().findViewById(R.id.errorMsg)).getText().toString().startsWith("The value must be at most"));
    }

    @Test
    public void touchedSelectFillsTheListOfItsTargetSelectAndALateReplyKeepsTheOptions() throws Exception {
        // The reply is a bare array, so request() passes an empty root field, with code as the key
        // and name as the display value.
        HttpServer branches = answering("[{'name':'Seoul','code':'S'},{'name':'Busan','code':'B'}]");
        try {
            // Builds an onTouch request on page sel whose reply fills the branch select.
            String touch = request("onTouch", "sel", "branch", branches, "", "code", "name");
            ResourceBean page = cardsOf("{'id':'sel','order':1,'controls':[" + select("region", touch) + ","
                    + select("branch", "") + "]}");
            SelectField region = (SelectField) field(page, "region");
            SelectField branch = (SelectField) field(page, "branch");
            // A downloaded form files its touch events apart (FormDownloader); the sample parser doesn't.
            region.touchEvents.add(region.fieldEvents.remove(0));
            // Both cards are created from their fields and added together, so the branch card's
            // list can show the options the region's event loads.
            Fragment regionCard = region.createFragment();
            Fragment branchCard = branch.createFragment();
            cards.getSupportFragmentManager().beginTransaction().add(android.R.id.content, regionCard)
                    .add(android.R.id.content, branchCard).commitNow();

            // The region's list opens and the branch's list gets the two branches and "not selected".
            regionCard.getView().findViewById(R.id.resultTextView).performClick();
            // The request completes on another thread, so the test polls until the target select
            // holds both branches.
            await(() -> branch.currentOptionList.size() == 2);
            assertEquals(2, branch.currentOptionList.size());
            assertEquals(3, ((ListView) branchCard.getView().findViewById(R.id.listView)).getAdapter().getCount());

            // Opened again, then the cards are left before the reply arrives.
            branch.currentOptionList.clear();
            regionCard.getView().findViewById(R.id.resultTextView).performClick();
            regionCard.getView().findViewById(R.id.resultTextView).performClick();
            // Both cards are removed before awaiting, so the reply arrives after the cards are
            // gone. The field's option list must still end up with the two branches.
            cards.getSupportFragmentManager().beginTransaction().remove(regionCard).remove(branchCard).commitNow();
            await(() -> branch.currentOptionList.size() == 2);
            assertEquals(2, branch.currentOptionList.size());
        } finally {
            // Stops the server without waiting, whether the asserts passed or not.
            branches.stop(0);
        }
    }

    @Test
    public void zipCodeThatARequestFillsShowsOnItsCard() throws Exception {
        HttpServer zipCodes = answering("{'zip':'04524'}");
        try {
            // An onChanged request on page addr whose reply fills zip. The root field "zip"
            // selects the value, and key and display are left empty.
            String request = request("onChanged", "addr", "zip", zipCodes, "zip", "", "");
            ResourceBean page = cardsOf("{'id':'addr','order':1,'controls':[" + text("place", "normal", request)
                    + ",{'type':'zipcode','fieldId':'zip','fieldName':'zip','location':'japan','x':0,'y':0,'width':100,"
                    + "'height':20,'events':[]}]}");
            TextField zip = (TextField) field(page, "zip");
            Fragment placeCard = ((TextField) field(page, "place")).createFragment();
            Fragment zipCard = zip.createFragment();
            cards.getSupportFragmentManager().beginTransaction().add(android.R.id.content, placeCard)
                    .add(android.R.id.content, zipCard).commitNow();

            // Focus, text and loss of focus follow the steps a user's edit takes on the card, and
            // it is the edit of place that sends the request.
            EditText place = (EditText) placeCard.getView().findViewById(R.id.editText);
            place.requestFocus();
            place.setText("City hall");
            place.clearFocus();
            await(() -> "04524".equals(zip.value));
            assertEquals("04524", zip.value);
            // Checks that the reply reaches both the field's value and the zip card's visible
            // EditText.
            assertEquals("04524", ((EditText) zipCard.getView().findViewById(R.id.editText)).getText().toString());
        } finally {
            zipCodes.stop(0);
        }
    }

    /** A service on this machine that answers every request with the given JSON. */
    private static HttpServer answering(String json) throws Exception {
        // Binds to the loopback address on port 0, so the system picks a free port that request()
        // later reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is converted to bytes before the headers are sent, so the declared length
            // matches what is written.
            byte[] body = json.replace('\'', '"').getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** An HTTP request event to that service, whose reply fills the target field on the page. */
    private static String request(String eventType, String page, String target, HttpServer service, String root,
                                  String key, String display) {
        // The URL is built from the loopback host and the server's bound port. responseRootField,
        // responseKeyValField and responseDisplayValField name the parts of the reply the event
        // reads.
        return "{'eventActionType':'httpRequest','eventType':'" + eventType + "','eventDetail':{'parameters':[],"
                + "'targetField':{'resourceId':'" + page + "','controlId':'" + target + "','fieldValue':''},"
                + "'requestURL':{'methodType':'get','requestURL':'http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + service.getAddress().getPort() + "/','responseRootField':'" + root + "','responseKeyValField':'"
                + key + "','responseDisplayValField':'" + display + "'}}}";
    }

    /** The page of a one-page form, its fields registered as the card screen does, in an activity that hosts cards. */
    private ResourceBean cardsOf(String resource) {
        // Wraps the single resource in the same result envelope the sample form files use, with an
        // INTERNAL sequence type.
        String json = "{'result':{'id':'P','name':'Page','fontSize':16,'formSequenceType':'INTERNAL','resources':["
                + resource + "]}}";
        FormBean form = new GuestModeDataPasser(context).getForm(new ByteArrayInputStream(json.replace('\'', '"').getBytes()));
        // setup() takes the activity through its lifecycle so fragments can be committed to
        // android.R.id.content.
        cards = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppData.initFillFormData(cards, form.resources);
        // Initialises the shared request queue that the httpRequest events send through.
        EformVolley.init(context);
        return form.resources.get(0);
    }

    private static String select(String id, String event) {
        // A select with a local store, no options and default index 0. Its events are filled from
        // the event argument, and an empty string leaves none.
        return "{'type':'select','fieldId':'" + id + "','fieldName':'" + id + "','display':'text','storeType':'local',"
                + "'storeUrl':'','storeParam':'','storeText':'','storeKey':'','defaultIndex':0,'options':[],'x':0,'y':0,"
                + "'width':100,'height':20,'events':[" + event + "]}";
    }

    /** A price and a quantity with no bounds or formats; the quantity's change sets the total. */
    private FormBean calculatorForm() {
        // A calculate event fired on the quantity's change. Index 0 is the price and index 1 is
        // the quantity, and the result is rounded to one decimal place in the total.
        String event = "{'eventActionType':'calculate','eventType':'onChanged','eventDetail':{"
                + "'targetField':{'resourceId':'calc','controlId':'total'},'formulaOption':'round','formulaScale':'1',"
                + "'formulaText':'{0}*{1}/8','calculateFields':[{'resourceId':'calc','controlId':'price','index':'0'},"
                + "{'resourceId':'calc','controlId':'qty','index':'1'}]}}";
        String json = "{'result':{'id':'C','name':'Calc','fontSize':16,'formSequenceType':'INTERNAL','resources':"
                + "[{'id':'calc','order':1,'controls':[" + text("price", "currency", "") + ","
                + text("qty", "number", event) + "," + text("total", "currency", "") + "]}]}}";
        return new GuestModeDataPasser(context).getForm(new ByteArrayInputStream(json.replace('\'', '"').getBytes()));
    }

    /** The quantity changes and its events run, as the page's control delegate does. */
    private static String calculate(ResourceBean page, String price, String qty) {
        // The price is set without firing anything; only the quantity's events run, since the
        // calculation hangs off it.
        field(page, "price").value = price;
        AbstractField quantity = field(page, "qty");
        quantity.value = qty;
        new ReEventManager().fireEvent(quantity);
        return field(page, "total").value;
    }

    private static String text(String id, String textType, String event) {
        return "{'type':'text','textType':'" + textType + "','fieldId':'" + id + "','fieldName':'" + id
                + "','x':0,'y':0,'width':100,'height':20,'events':[" + event + "]}";
    }

    /**
     * Searches the page's fields in order and returns the first matching id. A missing id throws
     * an AssertionError that names it, which fails the test.
     */
    private static AbstractField field(ResourceBean page, String fieldId) {
        for (AbstractField field : page.fieldList) {
            if (field.fieldId.equals(fieldId)) return field;
        }
        throw new AssertionError(fieldId);
    }
}
