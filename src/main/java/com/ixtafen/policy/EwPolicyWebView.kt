/*
 * Renders a privacy policy or terms-of-service page inside a WebView, configured entirely from XML
 * attributes. The attribute-aware constructors read colours, content type and an account choice,
 * then pass them to a builder obtained from EwPolicySDK. They schedule the generated HTML to load
 * after a short delay, while the one-argument constructor loads nothing.
 */
package com.ixtafen.policy

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import com.ixtafen.policy.builder.PolicyContentBuilder

class EwPolicyWebView : WebView {

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    initStyle(context, attrs, 0)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    initStyle(context, attrs, defStyleAttr)
  }

  private fun initStyle(context: Context, attrs: AttributeSet?, defStyle: Int) {
    if (attrs == null) {
      return
    }
    // Every attribute is copied into locals before recycle() at the end, so the delayed load below
    // never touches the TypedArray.
    val array = context.obtainStyledAttributes(attrs, R.styleable.EwPolicyWebView, defStyle, 0)
    val foreColor = array.getColor(R.styleable.EwPolicyWebView_foreColor, 0x3D3D3D)
    val bgColor = array.getColor(R.styleable.EwPolicyWebView_bgColor, 0xFFFFFF)

    // A viewType of 1 selects the privacy policy, and any other value selects the terms of
    // service.
    val viewType = array.getInt(R.styleable.EwPolicyWebView_viewType, 1)

    val no = array.getInt(R.styleable.EwPolicyWebView_policyAccount, 0)

    // Find the predefined account whose number matches the attribute
    var policyAccount: EwPolicySDK.PolicyAccount? = null
    for (account in EwPolicySDK.PolicyAccount.values()) {
      if (no == account.number) {
        policyAccount = account
        break
      }
    }

    val customAccount = array.getString(R.styleable.EwPolicyWebView_customPolicyAccount)
    val customAccountBrief = array.getString(R.styleable.EwPolicyWebView_customPolicyBriefAccount)
    val customEmail = array.getString(R.styleable.EwPolicyWebView_customEmail)

    val builder = EwPolicySDK.newPolicyDialogBuilder(context)
        .setTextColor(foreColor)
        .setBackgroundColor(bgColor)
        .setContentType(if (viewType == 1) PolicyContentBuilder.PRIVACY_POLICY else PolicyContentBuilder.TERMS_OF_SERVICE)
    // A matching predefined account wins. Custom values apply only when both name and email are
    // non-empty, and a non-empty brief name then selects the CN variant.
    if (policyAccount != null) {
      builder.setPolicyAccount(policyAccount)
    } else if (customAccount != null && customAccount.isNotEmpty() && customEmail != null && customEmail.isNotEmpty()) {
      if (customAccountBrief != null && customAccountBrief.isNotEmpty()) {
        builder.setCustomCNPolicyAccount(
            customAccount, customEmail, customAccountBrief)
      } else {
        builder.setCustomPolicyAccount(customAccount, customEmail)
      }
    }
    // builder.create() runs inside the runnable, 200 ms later, so if no account was set it throws
    // EwPolicyException only at that point.
    postDelayed({
      this.loadDataWithBaseURL(
        null,
        builder.create(),
        "text/html",
        "UTF-8",
        null
      )
    }, 200)
    array.recycle()
  }
}
