// Visitor name, enter (type 10): q_enter_10(currentIdd, fromBack)
var form = JSON.parse(JSMDc.getCurrentForm());
if (form.value == null || form.value.value == "") {
    JSMDc.setCurrentFormValue(JSON.stringify({value: "Ann", dttime: ""}));
}
JSMDc.setCurrentFormTitle(demoGreeting("visitor"));
JSMDc.addCurrentFormFlag(121); // camera barcode optional: the barcode button shows
