// Questionnaire global script (scripts type 1, idq 0 = every questionnaire): put at the top
// level of each questionnaire's script page.
var DEMO_VERSION = "1.0";

function demoGreeting(name) {
    return "Hello " + name + " (demo scripts " + DEMO_VERSION + ")";
}

function demoIsPositive(value) {
    var n = parseFloat(value);
    return !isNaN(n) && n > 0;
}
