// Script demo, questionnaire exit (type 3): q_exit_app(), run when the collection is aborted
JSMUi.showToast("Script demo closed");
