// Stand-in for Play services' AccountPicker (com.google.android.gms:play-services-base, not
// served here): builds the account chooser intent; the chosen account name comes back in the
// activity result under AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.common

import android.accounts.Account
import android.content.Intent

object AccountPicker {
    class AccountChooserOptions private constructor(
        val allowableAccountTypes: List<String>?,
        val selectedAccount: Account?,
        val alwaysShowAccountPicker: Boolean
    ) {
        class Builder {
            private var types: List<String>? = null
            private var selected: Account? = null
            private var always = false
            fun setAllowableAccountsTypes(types: List<String>?) = apply { this.types = types }
            fun setSelectedAccount(account: Account?) = apply { selected = account }
            fun setAlwaysShowAccountPicker(always: Boolean) = apply { this.always = always }
            fun build() = AccountChooserOptions(types, selected, always)
        }
    }

    /**
     * The intent names no package here, unlike the SDK's, which goes to Play services.
     */
    @JvmStatic
    fun newChooseAccountIntent(options: AccountChooserOptions): Intent =
        Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
            .putExtra("allowableAccountTypes", options.allowableAccountTypes?.toTypedArray())
            .putExtra("selectedAccount", options.selectedAccount)
            .putExtra("alwaysPromptForAccount", options.alwaysShowAccountPicker)
}
