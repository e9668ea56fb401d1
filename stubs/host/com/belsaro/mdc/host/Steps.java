/*
 * Host side (Robolectric), test source root stubs/host: reads the plain step file a user writes and
 * works the app through the Driver, printing what is shown after each step.
 */
package com.belsaro.mdc.host;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A step file: one step a line; blank lines and lines starting with {@code #} are skipped;
 * {@code $SERVER} (or {@code ${SERVER}}) stands for the sync server's URL. Steps:
 * <pre>
 * start                                   start the app from its launcher activity (again once it closed)
 * behind-activation URL USER PASSWORD AREA [CODE]
 *                                         store what a successful activation stores, then start
 *                                         (CODE: the activation code, default USER|PASSWORD)
 * type ID-NAME TEXT                       type TEXT (rest of the line) into the field with that id
 *                                         (else that hint)
 * click ID-NAME-OR-TEXT                   click the view with that id name, else showing that text
 *                                         (scrolling a list or scroll view until it comes)
 * menu TITLE                              popup menu item, else toolbar / options menu item
 * drawer TITLE                            navigation drawer item
 * back                                    the back key
 * rotate                                  turn the phone (portrait/landscape): the activity in front
 *                                         is recreated, as on the phone
 * wait MS                                 let MS milliseconds pass (the phone fires the alarms
 *                                         the app set as their time comes)
 * location LAT LON                        the phone has a position fix (degrees): location and its
 *                                         GPS and network providers on, the fix their last known
 *                                         location, delivered to the app's listeners, and again
 *                                         every second
 * shot FILE.png                           the screen into a PNG
 * pick FILE                               the phone's camera / gallery hands back this picture to
 *                                         the app's next request for one
 * stroke ID-NAME X1 Y1 X2 Y2 ...          a finger stroke over that view (points as fractions of
 *                                         its width and height)
 * drag ID-NAME X1 Y1 X2 Y2 ...            the same, held first for a long press (a list row)
 * </pre>
 * A text argument may be put in double quotes (to keep outer spaces, or to type nothing: {@code ""}).
 */
@DoNotInstrument
public final class Steps {

    /** One parsed step. */
    public static final class Step {
        public final int line;
        public final String command;
        public final List<String> args;
        public final String text;

        Step(int line, String command, List<String> args, String text) {
            this.line = line;
            this.command = command;
            this.args = args;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private Steps() {
    }

    /** Reads and parses a step file. */
    public static List<Step> read(Path file, Map<String, String> vars) throws IOException {
        return parse(Files.readAllLines(file, StandardCharsets.UTF_8), vars);
    }

    /**
     * Parses lines into steps, with the variables (e.g. SERVER) put in; throws IllegalArgumentException
     * naming the line of the first error.
     */
    public static List<Step> parse(List<String> lines, Map<String, String> vars) {
        List<Step> steps = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String raw = lines.get(i).strip();
            if (raw.isEmpty() || raw.startsWith("#")) continue;
            String line = substitute(raw, vars);
            try {
                steps.add(parseLine(i + 1, line));
            } catch (IllegalArgumentException e) {
                errors.add("line " + (i + 1) + ": " + e.getMessage() + "   [" + raw + "]");
            }
        }
        if (!errors.isEmpty()) throw new IllegalArgumentException("step file errors:\n  " + String.join("\n  ", errors));
        return steps;
    }

    static String substitute(String line, Map<String, String> vars) {
        String s = line;
        for (Map.Entry<String, String> v : vars.entrySet()) {
            if (v.getValue() == null) continue;
            s = s.replace("${" + v.getKey() + "}", v.getValue()).replace("$" + v.getKey(), v.getValue());
        }
        return s;
    }

    private static Step parseLine(int n, String line) {
        int sp = indexOfSpace(line);
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toLowerCase(Locale.ROOT);
        String rest = sp < 0 ? "" : line.substring(sp + 1).strip();
        switch (cmd) {
            case "start":
            case "back":
            case "rotate":
                if (!rest.isEmpty()) throw new IllegalArgumentException(cmd + " takes no argument");
                return new Step(n, cmd, Collections.emptyList(), line);
            case "type": {
                if (rest.isEmpty()) throw new IllegalArgumentException("type ID-NAME TEXT");
                int s2 = indexOfSpace(rest);
                String id = s2 < 0 ? rest : rest.substring(0, s2);
                String text = s2 < 0 ? "" : unquote(rest.substring(s2 + 1).strip());
                return new Step(n, cmd, Arrays.asList(id, text), line);
            }
            case "stroke":
            case "drag": {
                List<String> a = Arrays.asList(rest.split("\\s+"));
                if (a.size() < 5 || a.size() % 2 == 0) throw new IllegalArgumentException(cmd + " ID-NAME X1 Y1 X2 Y2 ... (fractions)");
                for (String x : a.subList(1, a.size())) Float.parseFloat(x);
                return new Step(n, cmd, a, line);
            }
            case "click":
            case "menu":
            case "drawer":
            case "pick":
            case "shot": {
                String arg = unquote(rest);
                if (arg.isEmpty()) throw new IllegalArgumentException(cmd + " needs an argument");
                return new Step(n, cmd, Collections.singletonList(arg), line);
            }
            case "wait": {
                try {
                    long ms = Long.parseLong(rest);
                    if (ms < 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("wait MS (milliseconds, a whole number)");
                }
                return new Step(n, cmd, Collections.singletonList(rest), line);
            }
            case "location": {
                List<String> a = Arrays.asList(rest.split("\\s+"));
                String usage = "location LAT LON (degrees, e.g. 45.46 9.19)";
                if (rest.isEmpty() || a.size() != 2) throw new IllegalArgumentException(usage);
                try {
                    double lat = Double.parseDouble(a.get(0));
                    double lon = Double.parseDouble(a.get(1));
                    if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(usage);
                }
                return new Step(n, cmd, a, line);
            }
            case "behind-activation": {
                List<String> a = Arrays.asList(rest.split("\\s+"));
                if (rest.isEmpty() || a.size() < 4 || a.size() > 5) {
                    throw new IllegalArgumentException("behind-activation SERVERURL USER PASSWORD AREA [ACTIVATIONCODE]");
                }
                return new Step(n, cmd, a, line);
            }
            default:
                throw new IllegalArgumentException("unknown step \"" + cmd
                        + "\" (start, behind-activation, type, click, menu, drawer, back, rotate, wait, location, shot, pick, stroke, drag)");
        }
    }

    private static int indexOfSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) return i;
        }
        return -1;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        return s;
    }

    /** Does one step. */
    public static void perform(Driver d, Step s) throws IOException {
        List<String> a = s.args;
        switch (s.command) {
            case "start":
                d.start();
                break;
            case "behind-activation":
                if (a.size() == 5) d.behindActivation(a.get(0), a.get(1), a.get(2), a.get(3), a.get(4));
                else d.behindActivation(a.get(0), a.get(1), a.get(2), a.get(3));
                break;
            case "type":
                d.type(a.get(0), a.get(1));
                break;
            case "click":
                d.click(a.get(0));
                break;
            case "menu":
                d.menu(a.get(0));
                break;
            case "drawer":
                d.drawer(a.get(0));
                break;
            case "back":
                d.back();
                break;
            case "rotate":
                d.rotate();
                break;
            case "wait":
                d.waitMs(Long.parseLong(a.get(0)));
                break;
            case "location":
                d.location(Double.parseDouble(a.get(0)), Double.parseDouble(a.get(1)));
                break;
            case "shot":
                d.shot(a.get(0));
                break;
            case "pick":
                d.pick(a.get(0));
                break;
            case "stroke":
            case "drag": {
                float[] xy = new float[a.size() - 1];
                for (int i = 1; i < a.size(); i++) xy[i - 1] = Float.parseFloat(a.get(i));
                if (s.command.equals("drag")) d.drag(a.get(0), xy);
                else d.stroke(a.get(0), xy);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + s.command);
        }
    }

    /**
     * Does the steps one after the other, printing each and then what is shown; stops at the first
     * step that fails (printing what is shown then) and throws an AssertionError naming it.
     */
    public static void run(Driver d, List<Step> steps, PrintStream out) {
        int i = 0;
        for (Step s : steps) {
            i++;
            out.println();
            out.println("--- [" + i + "/" + steps.size() + "] line " + s.line + ": " + s.text);
            long t0 = java.time.Clock.systemUTC().millis();
            try {
                perform(d, s);
            } catch (Throwable t) {
                String state;
                try {
                    state = d.report();
                } catch (Throwable t2) {
                    state = "(what is shown could not be read: " + t2 + ")\n";
                }
                out.print(state);
                out.println("FAILED at line " + s.line + " (" + s.text + "): " + t);
                throw new AssertionError("step file line " + s.line + " (" + s.text + "): " + t, t);
            }
            out.print(d.report());
            out.println("(" + (java.time.Clock.systemUTC().millis() - t0) + " ms)");
        }
        out.println();
        out.println("--- done: " + steps.size() + " steps");
    }
}
