/*
 * Fills a reusable privacy and terms panel for one of several screens. It finds the panel's child
 * views, applies an optional tint, underlines the two link labels and hides everything. It then
 * reads the URLs, texts and checkbox flag for the given Type from resources and shows only what
 * those values allow. Each visible link label opens a FrmWebView form with its title and URL. Any
 * exception during setup is logged and swallowed, so the panel may be left partly configured.
 */
package com.belsaro.mdc.android.gui.helper;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.FrmWebView;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

public class PrivacyAndTerms {

    private PrivacyAndTerms() {
    }


    /**
     * Convenience overload that passes textColor 0, so the layout's own colors stay, and a null
     * check listener.
     */
    public static void setPrivacyAndTermsPanel(FrmModel frmModel, View privacyAndTermsPanel, Type type) {
        setPrivacyAndTermsPanel(frmModel, privacyAndTermsPanel, type, 0, null);
    }

    /**
     * Convenience overload that keeps the layout's colors (textColor 0) but attaches the given
     * listener when the checkbox is shown.
     */
    public static void setPrivacyAndTermsPanel(FrmModel frmModel, View privacyAndTermsPanel, Type type, CompoundButton.OnCheckedChangeListener checkListener) {
        setPrivacyAndTermsPanel(frmModel, privacyAndTermsPanel, type, 0, checkListener);
    }

    /**
     * The panel view must contain all five ids looked up below; if one is missing, the null view
     * throws later, which the catch block logs.
     */
    public static void setPrivacyAndTermsPanel(FrmModel frmModel, View privacyAndTermsPanel, Type type, int textColor, CompoundButton.OnCheckedChangeListener checkListener) {
        try {

            // Init controls
            LinearLayout ll;
            TextView lblPrivacyEndTerm;
            CheckBox chkPrivacyAndTerm;
            TextView lblTerms;
            TextView lblPrivacy;

            ll = (LinearLayout) privacyAndTermsPanel.findViewById(R.id.llPrivacyEndTerms);
            lblPrivacyEndTerm = (TextView)privacyAndTermsPanel.findViewById(R.id.lblPrivacyAndTerms);
            chkPrivacyAndTerm = (CheckBox)privacyAndTermsPanel.findViewById(R.id.chkPrivacyAndTerms);
            lblTerms = (TextView)privacyAndTermsPanel.findViewById(R.id.lblTerms);
            lblPrivacy = (TextView)privacyAndTermsPanel.findViewById(R.id.lblPrivacy);

            // These defaults only survive if type matches no branch, for example null; then every
            // label gets empty text and, with both URLs empty, the panel stays hidden.
            String privacyURL = "";
            String termsURL = "";
            String titleText = "";
            String termsText = "";
            String privacyText = "";
            boolean useCheckBox = false;

            // Set text color
            if (textColor != 0) {
                // A textColor of 0 means no tint, so fully transparent black can never be applied
                // as a tint.
                lblPrivacyEndTerm.setTextColor(textColor);
                // The checkbox is tinted through its background drawable with SRC_ATOP, which
                // keeps the drawable's shape and replaces its color.
                chkPrivacyAndTerm.getBackground().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                lblTerms.setTextColor(textColor);
                lblPrivacy.setTextColor(textColor);
            }

            // Setup "underline" effect on label Terms and Privacy
            lblTerms.setPaintFlags(lblTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // OR-ing keeps the label's existing paint flags and only adds underlining.
            lblPrivacy.setPaintFlags(lblPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Hide all controls
            ll.setVisibility(View.GONE);
            // Everything starts hidden so that reusing a panel with a different Type shows only
            // the controls the new resources allow.
            chkPrivacyAndTerm.setVisibility(View.GONE);
            lblTerms.setVisibility(View.GONE);
            lblPrivacy.setVisibility(View.GONE);

            // - Show Privacy and Terms
            if (type == Type.B2B_ACTIVATION) {

                // All values are trimmed before use, so the isEmpty checks further down test the
                // trimmed text.
                privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_activation_privacy_url));
                termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_activation_terms_url));
                useCheckBox = frmModel.getResources().getBoolean(R.bool.b2b_activation_privacyandterms_check);

                titleText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BActivationPrivacyAndTerms));
                termsText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BActivationTerms));
                privacyText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BActivationPrivacy));

            } else if (type == Type.B2B_LOGIN) {

                privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_login_privacy_url));
                termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2b_login_terms_url));
                useCheckBox = frmModel.getResources().getBoolean(R.bool.b2b_login_privacyandterms_check);

                titleText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BLoginPrivacyAndTerms));
                termsText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BLoginTerms));
                privacyText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2BLoginPrivacy));

            } else if (type == Type.B2C_SIGNUP) {

                privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_signup_privacy_url));
                termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_signup_terms_url));
                useCheckBox = frmModel.getResources().getBoolean(R.bool.b2c_signup_privacyandterms_check);

                titleText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CSignupPrivacyAndTerms));
                termsText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CSignupTerms));
                privacyText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CSignupPrivacy));

            } else if (type == Type.B2C_LOGIN) {

                privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_login_privacy_url));
                termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.b2c_login_terms_url));
                useCheckBox = frmModel.getResources().getBoolean(R.bool.b2c_login_privacyandterms_check);

                titleText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CLoginPrivacyAndTerms));
                termsText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CLoginTerms));
                privacyText = StringUtils.trim(frmModel.getResources().getString(R.string.lblB2CLoginPrivacy));

            } else if (type == Type.ABOUT) {

                privacyURL = StringUtils.trim(frmModel.getResources().getString(R.string.about_privacy_url));
                termsURL = StringUtils.trim(frmModel.getResources().getString(R.string.about_terms_url));
                // ABOUT has no checkbox resource flag and never shows the checkbox.
                useCheckBox = false;

                titleText = StringUtils.trim(frmModel.getResources().getString(R.string.lblAboutPrivacyAndTerms));
                termsText = StringUtils.trim(frmModel.getResources().getString(R.string.lblAboutTerms));
                privacyText = StringUtils.trim(frmModel.getResources().getString(R.string.lblAboutPrivacy));
            }

            // Setup Panel
            lblPrivacyEndTerm.setText(titleText);
            lblTerms.setText(termsText);
            lblPrivacy.setText(privacyText);

            // - Show / hide controls
            // If is possible show and panel (at least one url specify)
            if (!privacyURL.isEmpty() || !termsURL.isEmpty()) {
                // One non-empty URL is enough to show the container; for example, a terms URL with
                // an empty privacy URL shows the container with only the terms label visible.
                ll.setVisibility(View.VISIBLE);
            }

            // Show / hide check box
            if (useCheckBox) {
                // The checkbox depends only on the resource flag, not on the URLs; with the
                // overloads that pass null, no listener is set.
                chkPrivacyAndTerm.setVisibility(View.VISIBLE);
                chkPrivacyAndTerm.setOnCheckedChangeListener(checkListener);
            }

            // Create Click for label "Term"
            if (!termsURL.isEmpty()) {
                lblTerms.setVisibility(View.VISIBLE);

                // The form title is taken from the label text set above, and both values are
                // copied into final locals so the click listener can capture them.
                final String titleTerms = lblTerms.getText().toString();
                final String urlTerms = termsURL;

                lblTerms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("title", titleTerms);
                        bundle.putSerializable("url", urlTerms);
                        bundle.putSerializable("builtinzoom", false);
                        // The bundle passes title, url and builtinzoom set to false into the
                        // FrmWebView form.
                        frmModel.showForm(FrmWebView.class, 0 , bundle, true, false);
                    }
                });
            }

            // Create Click for label "Privacy"
            if (!privacyURL.isEmpty()) {
                lblPrivacy.setVisibility(View.VISIBLE);

                // Same capture as the terms label, using the privacy label text and URL.
                final String titlePrivacy = lblPrivacy.getText().toString();
                final String urlPrivacy = privacyURL;

                lblPrivacy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("title", titlePrivacy);
                        bundle.putSerializable("url", urlPrivacy);
                        bundle.putSerializable("builtinzoom", false);
                        frmModel.showForm(FrmWebView.class, 0 , bundle, true, false);
                    }
                });
            }
        } catch (Exception e) {
            // The error is only logged; the caller gets no sign that setup stopped early.
            Logger.e(e);
        }
    }

    // ============================================================================================
    // === ENUM
    // ============================================================================================
    public enum Type {
        /**
         * Selects which set of URL, text and checkbox resources the panel reads.
         */
        B2B_ACTIVATION, B2B_LOGIN, B2C_SIGNUP, B2C_LOGIN, ABOUT
    }
}
