/*
 * Runs the DASH2_1_8 sketch end to end against a device played by the tests themselves. A socat
 * process links /dev/ttyACM9 to a file in a temp directory, and a daemon thread copies every byte
 * the sketch writes into the shared buffer got, while send writes device lines back. Each test
 * launches a fresh Sketch, acts through posted mouse and key events, and then checks either the
 * texts of the last drawn frame or the commands in got after mark. launch, start and expect move
 * mark, so each check sees only the bytes written since the previous one. openDevice must finish
 * before any launch, and stopSketch waits for the sketch's exit to be seen before the next test
 * starts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Each test starts the real sketch and plays the device on a pseudo-terminal pair: socat links one
 * end as /dev/ttyACM9, where findserial finds it, and the test reads and writes the other.
 */
class DASH2_1_8Test {

  /** The sketch, keeping the texts of its last whole frame and seeing exit() without ending the JVM. */
  static class Sketch extends DASH2_1_8 {
    /**
     * Volatile because draw fills it on the sketch thread while tests read it from the JUnit
     * thread; it is replaced whole, never changed in place, so a reader never sees a half-built
     * frame.
     */
    volatile List<String> shown = new ArrayList<>();
    /**
     * Touched only on the sketch thread, by text during super.draw.
     */
    List<String> frame = new ArrayList<>();
    volatile boolean exited;

    public void draw() {
      frame = new ArrayList<>();
      super.draw();
      shown = frame;
    }

    public void text(String str, float x, float y) {
      // Each entry is "text@x,y" with the coordinates cut to int, for example "RPM@160,250", which
      // slots matches by its suffix.
      frame.add(str + "@" + (int) x + "," + (int) y);
      super.text(str, x, y);
    }

    /**
     * Overridden so that PApplet does not end the JVM; the flag lets stopSketch and the tests wait
     * for the exit.
     */
    public void exitActual() {
      exited = true;
    }
  }

  /**
   * The status text after start(11, 2); dropsBadLines checks that bad v lines leave it unchanged.
   */
  static final String TOP = "FW: 11 ECU: Megasquirt default CAN 500kbps  Connected: /dev/ttyACM9 19200";
  /**
   * What slots returns when no card name is drawn in any of the seven places.
   */
  static final List<String> HIDDEN = Arrays.asList(null, null, null, null, null, null, null);
  static Process socat;
  static Path dir;
  static OutputStream device;
  /**
   * A StringBuffer because the reader thread appends while tests read; it is never cleared, so
   * positions are tracked with mark.
   */
  static final StringBuffer got = new StringBuffer();
  Sketch sketch;
  int mark;

  @BeforeAll
  static void openDevice() throws Exception {
    // The sketch runs with this directory as its sketch path, so flash.bat must be there for
    // upgradesTheFirmware, and the sketch's files land here.
    dir = Files.createTempDirectory("dash2");
    Files.copy(Path.of("flash.bat"), dir.resolve("flash.bat"));
    Path end = dir.resolve("device");
    // raw,echo=0 on both ends passes bytes unchanged and keeps the sketch's writes from echoing
    // back into got.
    socat = new ProcessBuilder("socat", "PTY,link=/dev/ttyACM9,raw,echo=0", "PTY,link=" + end + ",raw,echo=0")
        .inheritIO().start();
    // The links exist only once socat has made them, so opening them earlier would fail.
    await(() -> Files.exists(end) && Files.exists(Path.of("/dev/ttyACM9")));
    InputStream in = new FileInputStream(end.toFile());
    device = new FileOutputStream(end.toFile());
    Thread reader = new Thread(() -> {
      try {
        for (int c; (c = in.read()) != -1; ) got.append((char) c);
      } catch (IOException e) {
      }
    });
    // Daemon, so a read still blocked after socat is destroyed does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  @AfterAll
  static void closeDevice() {
    socat.destroy();
  }

  @AfterEach
  void stopSketch() throws Exception {
    sketch.exit();
    await(() -> sketch.exited);
    sketch.getSurface().setVisible(false);
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // After 15 seconds the failed assertion ends the test with "timed out" instead of letting it
    // hang.
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }

  void launch() {
    // Set before the sketch runs, so polls counts only this sketch's polls.
    mark = got.length();
    sketch = new Sketch();
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "DASH2_1_8"}, sketch);
  }

  /** Starts the sketch and answers its first poll as a device with this firmware and pcb type. */
  void start(int fw, int pcb) throws Exception {
    launch();
    // Answers only after the first s,1,2,5g, so the sketch is already reading when the reply
    // arrives.
    await(() -> polls() > 0);
    send(line("v", 1, 11, fw, 1, pcb, 0, 0));
    await(() -> shown("FW: " + fw + " ECU"));
    // Skips the startup polls and reply, so a later expect sees only the commands caused by the
    // test's own actions.
    mark = got.length();
  }

  /** A device line: the type, the fields, then their sum. */
  static String line(String type, int... fields) {
    // For example, line("p", 1, 2, 3, 4, 5, 6, 7) gives "p,1,2,3,4,5,6,7,28".
    int sum = 0;
    for (int f : fields) {
      type += "," + f;
      sum += f;
    }
    return type + "," + sum;
  }

  static void send(String line) throws Exception {
    device.write((line + "\n").getBytes());
    device.flush();
    // The pause gives the sketch time to read and handle each line before the next one arrives.
    Thread.sleep(100);
  }

  int polls() {
    // With limit -1 the trailing empty parts are kept, so n polls give n + 1 parts even when a
    // poll ends the text: "s,1,2,5gs,1,2,5g" splits into 3 parts, giving 2.
    return got.substring(mark).split("s,1,2,5g", -1).length - 1;
  }

  /** What the sketch wrote since the mark, polls left out. */
  String sent() {
    return got.substring(mark).replace("s,1,2,5g", "").replace("s,1,2,10g", "");
  }

  /** Waits for the commands the last actions must send, checks that nothing else came, moves the mark. */
  void expect(String commands) throws Exception {
    await(() -> sent().length() >= commands.length());
    // Waits longer to catch any command sent after the expected ones; with "" the await passes at
    // once and only this sleep checks that nothing was sent.
    Thread.sleep(400);
    assertEquals(commands, sent());
    mark = got.length();
  }

  boolean shown(String text) {
    return sketch.shown.stream().anyMatch(t -> t.contains(text));
  }

  /** The names shown in the seven card slots, null where none is. */
  List<String> slots() {
    List<String> names = new ArrayList<>();
    for (String at : List.of("@140,180", "@300,180", "@460,180", "@160,250", "@440,250", "@180,310", "@430,310")) {
      names.add(sketch.shown.stream().filter(t -> t.endsWith(at)).map(t -> t.replace(at, "")).findFirst().orElse(null));
    }
    return names;
  }

  void mouse(int action, int x, int y, int button) {
    // postEvent queues the event for the sketch thread, so its effects show only in a later frame.
    sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, button, 1));
  }

  void click(int x, int y, int button) {
    mouse(MouseEvent.PRESS, x, y, button);
    mouse(MouseEvent.RELEASE, x, y, button);
  }

  void click(int x, int y) {
    click(x, y, PApplet.LEFT);
  }

  void type(String keys) {
    for (char c : keys.toCharArray()) sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, c, c));
  }

  @Test
  void findsTheDeviceAtTheFirstRateThatAnswers() throws Exception {
    launch();
    // A whole silent pass polls 3 times at 19200, 4 at 57600 and 4 at 115200; the next pass starts
    // again at 19200, and its 4th poll is the first at 57600.
    await(() -> polls() >= 15);
    assertTrue(shown("Searching for DASH2 on all COM ports"));
    send(line("p", 1, 2, 3, 4, 5, 6, 7));
    await(() -> shown("Connected: /dev/ttyACM9 57600"));
  }

  @Test
  void pollsAndShowsTheStatus() throws Exception {
    start(11, 2);
    Thread.sleep(2500);
    String polled = got.substring(mark);
    assertTrue(polls() >= 3 && polls() <= 5, polled);
    assertTrue(polled.contains("s,1,2,10g"), polled);
    // Different v fields change the ECU, CAN speed and termination texts, and firmware 12 adds the
    // CAN term res text.
    send(line("v", 0, 12, 12, 2, 2, 0, 0));
    await(() -> shown("FW: 12 ECU: Ecumaster CAN 1mbit  Connected: /dev/ttyACM9 19200 CAN term res: OFF"));
  }

  @Test
  void showsTheCardLayout() throws Exception {
    start(11, 2);
    send(line("p", 1, 2, 3, 55, 6, 7, 0));
    await(() -> slots().equals(List.of("AFR", "Boost", "Coolant Temp", "RPM", "Battery Voltage", "Inj Duty Cycle", "OFF")));
  }

  @Test
  void dropsBadLines() throws Exception {
    start(11, 2);
    send(line("p", 1, 2, 3, 4, 5, 6, 7));
    await(() -> slots().get(6) != null);
    List<String> before = slots();
    // The fields sum to 28, not 99, so the check field is wrong, as it is in the next line.
    send("p,7,6,5,4,3,2,1,99");
    send("v,0,12,12,2,2,0,0,99");
    // This line has too few fields, the next has a field that is not a number, and the one after
    // it is empty.
    send("p,1,2,3");
    send("v,x,11,11,1,2,0,0,25");
    send("");
    Thread.sleep(300);
    assertEquals(before, slots());
    assertTrue(shown(TOP + " CAN term res: ON"));
    // A valid line after stray bytes is still taken, and the reversed order puts Inj Duty Cycle in
    // the first slot.
    send("AA" + line("p", 7, 6, 5, 4, 3, 2, 1));
    await(() -> "Inj Duty Cycle".equals(slots().get(0)));
  }

  @Test
  void placesAParameter() throws Exception {
    start(11, 2);
    send(line("p", 1, 2, 3, 4, 5, 6, 7));
    await(() -> slots().get(1) != null);
    // Drags from the parameter list at the right onto the second card slot.
    mouse(MouseEvent.PRESS, 700, 124, PApplet.LEFT);
    mouse(MouseEvent.DRAG, 300, 165, PApplet.LEFT);
    mouse(MouseEvent.RELEASE, 300, 165, PApplet.LEFT);
    expect("p,2,5g");
    assertEquals(HIDDEN, slots());
  }

  @Test
  void setsWarningLevels() throws Exception {
    start(11, 2);
    click(700, 64, PApplet.RIGHT);
    // A level of 1.5 is sent as 15, ten times the typed value.
    type("1.5\n");
    expect("l,2,15g");
    send(line("p", 3, 2, 1, 4, 5, 6, 7));
    await(() -> slots().get(0) != null);
    click(140, 172, PApplet.RIGHT);
    type("95\n");
    expect("l,3,95g");
  }

  @Test
  void warningLevelRules() throws Exception {
    start(11, 2);
    click(700, 64, PApplet.RIGHT);
    type("0\n");
    click(700, 84, PApplet.RIGHT);
    type("-5\n");
    // A level of zero or a negative level is not sent at all.
    expect("");
    click(700, 64, PApplet.RIGHT);
    // The backspace removes the 9, leaving 1.5.
    type("1.9\b5\n");
    expect("l,2,15g");
  }

  @Test
  void setsUnits() throws Exception {
    start(11, 2);
    for (int[] tile : new int[][] {{700, 64}, {700, 84}, {800, 224}}) {
      click(tile[0], tile[1], PApplet.RIGHT);
      click(300, 365);
      click(350, 365);
    }
    click(700, 284, PApplet.RIGHT);
    click(330, 365);
    click(330, 365);
    // Each unit tile sends one t command per click, and the two clicks on the RPM tile send
    // r,1,0,0 and then r,2,0,0.
    expect("t,2,1,0gt,2,4,0gt,3,2,0gt,3,3,0gt,23,2,0gt,23,5,0gr,1,0,0gr,2,0,0g");
  }

  @Test
  void setsShiftLightRpms() throws Exception {
    start(11, 2);
    click(120, 112);
    type("6000\n");
    click(480, 112);
    type("7000\n");
    click(280, 95);
    type("6500\n");
    // The middle value also sends s,1,7,0 before and s,1,7,1 after its r command, unlike the two
    // outer values.
    expect("r,0,6000,0gr,0,0,7000gs,1,7,0gr,0,0,6500gs,1,7,1g");
  }

  @Test
  void setsLedColours() throws Exception {
    start(11, 2);
    click(200, 100);
    click(350, 380);
    expect("2,0,200,0g");
  }

  @Test
  void setsCanSpeed() throws Exception {
    start(11, 2);
    click(50, 95);
    click(350, 365);
    expect("s,1,3,1g");
  }

  @Test
  void setsEcuType() throws Exception {
    start(11, 2);
    click(50, 135);
    click(560, 185);
    expect("s,1,4,15g");
    // Under firmware 12 the ECU choices are placed differently, so another position sends the
    // value 31.
    send(line("v", 1, 11, 12, 1, 2, 0, 0));
    await(() -> shown("FW: 12"));
    click(50, 135);
    click(560, 95);
    expect("s,1,4,31g");
  }

  @Test
  void setsCanTermination() throws Exception {
    start(11, 2);
    click(50, 195);
    click(300, 365);
    expect("s,1,5,1g");
  }

  @Test
  void firmwareAndPcbTypeGateTheControls() throws Exception {
    // With firmware 10 and pcb type 1, the termination text is hidden and none of the clicks below
    // may send anything.
    start(10, 1);
    assertFalse(shown("CAN term res"));
    click(50, 135);
    click(560, 65);
    click(50, 195);
    click(300, 365);
    click(280, 95);
    type("6500\n");
    click(160, 105);
    click(310, 380);
    expect("");
  }

  @Test
  void savesAndShowsDone() throws Exception {
    start(11, 2);
    click(700, 64, PApplet.RIGHT);
    type("2");
    click(70, 395);
    // The typed 2 is sent as l,2,20 without ENTER, before the save command.
    expect("l,2,20gs,1,2,3g");
    send("d");
    await(() -> shown("DONE"));
    // The DONE text must be gone about 2.3 seconds after the device answers d.
    Thread.sleep(2300);
    assertFalse(shown("DONE"));
  }

  @Test
  void sendsACustomCommand() throws Exception {
    start(11, 2);
    click(200, 395);
    type("hello\n");
    // A custom command is sent as typed, with its line break and no g.
    expect("hello\n");
  }

  @Test
  void restoresDefaults() throws Exception {
    start(11, 2);
    send(line("p", 1, 2, 3, 4, 5, 6, 7));
    await(() -> slots().get(0) != null);
    // ESC cancels the prompt, as it says, and leaves the sketch running.
    click(330, 445);
    await(() -> shown("RESTORE DEFAULTS"));
    type("\u001b");
    await(() -> !shown("RESTORE DEFAULTS"));
    assertFalse(sketch.exited);
    click(330, 445);
    type("\n");
    expect("s,1,2,4g");
    assertEquals(HIDDEN, slots());
  }

  @Test
  void upgradesTheFirmware() throws Exception {
    start(11, 2);
    // SAVE does not confirm the reflash: the prompt waits for ENTER.
    click(200, 445);
    click(70, 395);
    expect("s,1,2,3g");
    assertTrue(shown("REFLASH"));
    type("\n");
    await(() -> sketch.exited);
    // The flasher, started through flash.bat, talks on the released port.
    await(() -> sent().length() > "s,1,2,9g".length());
    assertTrue(sent().startsWith("s,1,2,9g"));
    Path log = dir.resolve("flash.log");
    await(() -> Files.exists(log) && read(log).contains("done"));
    assertTrue(read(log).contains(dir + "/firmware_11.hex"));
  }

  static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (IOException e) {
      // Returns empty when reading fails, so await keeps trying until the log exists and is
      // complete.
      return "";
    }
  }

  @Test
  void exitsWithTheLog() throws Exception {
    start(11, 2);
    // The log keeps only "first" and "second": the AA prefix and the d, p and v lines are not in
    // CanData.txt.
    send("AAfirst");
    send("d");
    send(line("p", 1, 2, 3, 4, 5, 6, 7));
    send(line("v", 1, 11, 11, 1, 2, 0, 0));
    send("second");
    click(70, 445);
    await(() -> sketch.exited);
    // The port must already be closed when the sketch has exited.
    assertFalse(sketch.myPort.active());
    assertEquals(List.of("first", "second"), Files.readAllLines(dir.resolve("CanData.txt")));
  }

  @Test
  void sendsTheHiddenRequests() throws Exception {
    start(11, 2);
    click(725, 25);
    click(780, 25);
    // The two places at the top right send s,1,2,8 and s,1,2,2 in the order they were clicked.
    expect("s,1,2,8gs,1,2,2g");
  }
}
