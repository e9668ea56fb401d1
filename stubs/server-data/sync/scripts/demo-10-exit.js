// Visitor name, exit (type 11): q_exit_10(currentIdd, back). 0 keeps the user here; an idd > 1
// jumps there: Ann skips the company.
var name = JSON.parse(JSMDc.getCurrentForm()).value.value;
if (!back && name == "") {
    JSMUi.showToast("A name, please");
    return 0;
}
JSMCache.setValue("visitor", name);
if (!back && name == "Ann") {
    return 30;
}
