// Script demo, questionnaire enter (type 2): q_enter_app(). The log shows in the Debug form
// (|DBG| in flag5 of questionnairesext).
JSMLog.println("Script demo entered by " + JSON.parse(JSMConfig.getLoggedUser()).userName);
