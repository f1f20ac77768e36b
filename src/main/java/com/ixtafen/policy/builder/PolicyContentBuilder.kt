/*
 * Produces the HTML of a policy page by picking one of four raw templates and substituting account
 * names, colours and a contact email. Setters only store values and create() does all the work.
 * The content property, build() and the alias methods all funnel into the same setters and
 * create().
 */
package com.ixtafen.policy.builder

import android.content.Context
import android.graphics.Color

import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.exception.EwPolicyException
import com.ixtafen.policy.util.PolicyColorUtil
import com.ixtafen.policy.util.RawResourceReader

class PolicyContentBuilder(private val context: Context) {
  companion object {
    const val PRIVACY_POLICY = 1
    const val TERMS_OF_SERVICE = 2
  }

  @Retention(AnnotationRetention.RUNTIME)
  annotation class ContentType

  private var textColor = 0x3D3D3D
  private var bgColor = Color.WHITE

  @ContentType
  private var type = PRIVACY_POLICY

  private var account: EwPolicySDK.PolicyAccount? = null
  private var customAccount: String? = null
  private var email: String? = null
  private var customAccountBrief: String? = null

  /**
   * The account name comes from the custom name, else from the predefined account, and the brief
   * from the custom brief, else from account.briefName. A non-null brief selects the CN templates,
   * otherwise GP. Within each pair, PRIVACY_POLICY gives the policy and any other type gives the
   * terms. Example: a predefined account with no briefName and TERMS_OF_SERVICE loads
   * ew_policy_gp_terms with only [ixtafen] replaced.
   */
  fun create(): String {
    val account = account
    val customAccount = customAccount ?: account?.accountName ?: throw EwPolicyException("未配置PolicyAccount或CustomPolicyAccount属性，以便设置隐私条款的账户主体")
    val customAccountBrief = customAccountBrief ?: account?.briefName

    var loadData = if (customAccountBrief != null && type == PRIVACY_POLICY) {
      // A template that reads as null becomes an empty string, so the later replacements have
      // nothing to act on.
      RawResourceReader.readRawResource(context, R.raw.ew_policy_cn_policy)
        ?.replace("[ixtafen]", customAccount)
        ?.replace("[ew_brief]", customAccountBrief)
        ?: ""
    } else if (customAccountBrief != null) {
      RawResourceReader.readRawResource(context, R.raw.ew_policy_cn_terms)
        ?.replace("[ixtafen]", customAccount)
        ?.replace("[ew_brief]", customAccountBrief)
        ?: ""
    } else if (type == PRIVACY_POLICY) {
      RawResourceReader.readRawResource(context, R.raw.ew_policy_gp_policy)
        ?.replace("[ixtafen]", customAccount)
        ?: ""
    } else {
      RawResourceReader.readRawResource(context, R.raw.ew_policy_gp_terms)
        ?.replace("[ixtafen]", customAccount)
        ?: ""
    }
    loadData = loadData.replace("[ewForeColor]", PolicyColorUtil.transferColor(textColor))
      .replace("[ewBgColor]", PolicyColorUtil.transferColor(bgColor))
    // When an email is set, it replaces the template's built-in contact address, and without one
    // that address stays.
    email?.let { loadData = loadData.replace("Privacy@ixtafen.cc", it) }
    return loadData
  }

  /**
   * 设置背景
   */
  fun setBackgroundColor(colorValue: Int): PolicyContentBuilder {
    bgColor = colorValue
    return this
  }

  fun setContentType(@ContentType type: Int): PolicyContentBuilder {
    this.type = type
    return this
  }

  /**
   * 设置自定义隐私条例文案
   *
   * @param account 总公司名称
   * @param email  发送邮件接口，会替换隐私条例中的邮件地址
   */
  fun setCustomCNPolicyAccount(account: String, email: String, briefAccount: String): PolicyContentBuilder {
    this.customAccountBrief = briefAccount
    setCustomPolicyAccount(account, email)
    return this
  }

  /**
   * 设置自定义隐私条例文案
   *
   * @param account 总公司名称
   * @param email  发送邮件接口，会替换隐私条例中的邮件地址
   */
  fun setCustomPolicyAccount(account: String, email: String): PolicyContentBuilder {
    // A brief name set earlier is not cleared here, so an earlier CN call keeps selecting the CN
    // templates.
    this.customAccount = account
    this.email = email
    return this
  }

  /**
   * 设置账户
   */
  fun setPolicyAccount(account: EwPolicySDK.PolicyAccount): PolicyContentBuilder {
    this.account = account
    return this
  }

  /**
   * 设置字体颜色
   */
  fun setTextColor(colorValue: Int): PolicyContentBuilder {
    this.textColor = colorValue
    return this
  }

  // The forms under which the policy pages call this builder.
  val content: String get() = create()

  /**
   * Each call, like each read of content, rebuilds the page and reads the raw resource again.
   */
  fun build(): String = create()

  fun setMode(@ContentType type: Int) = setContentType(type)

  fun setAccount(account: EwPolicySDK.PolicyAccount) = setPolicyAccount(account)

  /**
   * A CN account takes its own name as the brief name, which selects the CN templates.
   */
  fun setCustomAccount(account: String, email: String, isCN: Boolean) =
    if (isCN) setCustomCNPolicyAccount(account, email, account) else setCustomPolicyAccount(account, email)
}

/**
 * Second name for PolicyContentBuilder, and both names refer to the same class.
 */
typealias PolicyDialogBuilder = PolicyContentBuilder
