import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The offers screen: its pages, links, the gift and the recommend send with the stand-in server. */
public class OffersTest {

    /** What the game asked the phone to open with platformRequest. */
    static final List<String> requests = new ArrayList<String>();
    static final File record = new File("target/recommendations-test.txt");
    Process server;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                OffersTest.class.getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
    }

    @Before
    public void openOffers() throws Exception {
        requests.clear();
        GameCanvas.menuCursor = 0;
        Phone.openMainItem(97);
        Phone.untilState(14, 2000);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    static void toPage(int page) {
        while (GameCanvas.offerKind != page) {
            Phone.press(Phone.RIGHT);
        }
    }

    static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            Phone.press(digit);
        }
    }

    @Test
    public void pagesSwitchAndALinkOpensThenBackLeaves() throws Exception {
        assertEquals(0, GameCanvas.offerKind);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.offerKind);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Pages 0..7 are enabled by the JAD; left from the first wraps to the last.
        assertEquals(7, GameCanvas.offerKind);
        toPage(1);
        Phone.press(Phone.FIRE);
        assertEquals("http://127.0.0.1:8765/puzzle", requests.get(0));
        // A link list: down picks its second link.
        toPage(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("http://127.0.0.1:8765/tennis", requests.get(1));
        toPage(0);
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 2000);

        // With pages 0..2 removed (their JAD values DEL), the screen opens on the list, whose
        // links down reaches too.
        short pages = GameCanvas.urlFlags;
        GameCanvas.urlFlags &= ~7;
        openOffers();
        assertEquals(3, GameCanvas.offerKind);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("http://127.0.0.1:8765/tennis", requests.get(0));
        GameCanvas.urlFlags = pages;
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 2000);
    }

    @Test
    public void giftOpensTheLinkWithTheEncodedNumber() throws Exception {
        toPage(7);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.inputMsg);
        Phone.press(Phone.SELECT);
        assertEquals(61, GameCanvas.inputMsgCode);
        type("0789");
        Phone.press(Phone.LEFT);
        assertEquals("078", GameCanvas.nameInput);
        Phone.press(Phone.SELECT);
        assertEquals("http://127.0.0.1:8765/recommend?&GIFT=yes&SMSF=AHI", requests.get(0));
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 2000);
    }

    /** Page 6 from its intro to sending, with the second game of its list and these numbers. */
    static void recommend(String friend, String own) throws InterruptedException {
        toPage(6);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        type(friend);
        Phone.press(Phone.SELECT);
        type(own);
        Phone.press(Phone.SELECT);
        assertEquals(6, GameCanvas.inputMsg);
        Phone.until(() -> KeepAliveRunner.status != 1, 4000);
    }

    @Test
    public void recommendIsSentOnceToTheServer() throws Exception {
        Files.deleteIfExists(record.toPath());
        server = new ProcessBuilder("java", "stubs/OperatorServer.java", "target/game.jad", record.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        assertTrue(out.readLine().startsWith("listening"));
        // Each visit starts a runner thread: with two running, the request is still made once.
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 2000);
        openOffers();
        recommend("5551", "0123");
        assertEquals(2, KeepAliveRunner.status);
        // A second send would come within a runner's 500 ms sleep: these frames leave it the time.
        for (int i = 0; i < 240; i++) {
            Phone.frame();
            Thread.sleep(5);
        }
        List<String> lines = Files.readAllLines(record.toPath());
        assertEquals(1, lines.size());
        // The game chosen is link 1, the second of the list.
        assertEquals("SMST=FFFB SMSF=ABCD GAME=1", lines.get(0));
        assertEquals("http://127.0.0.1:8765/racing", GameCanvas.urls[1]);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 2000);
    }

    @Test
    public void recommendFailsWithoutTheServer() throws Exception {
        recommend("5551", "0123");
        assertEquals(3, KeepAliveRunner.status);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 2000);
    }
}
