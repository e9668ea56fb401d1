// Visitors, action 1 "Add one" (type 101, idref 1): q_action_30_1(currentIdd)
var value = JSON.parse(JSMDc.getCurrentForm()).value;
var n = (value && value.value != "" ? parseInt(value.value, 10) : 0) + 1;
JSMDc.setCurrentFormValue(JSON.stringify({value: String(n), dttime: ""}));
JSMUi.refresh();
JSMUi.showToast("Visitors: " + n);
