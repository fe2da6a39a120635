package com.salesforce.marketingcloud.cdp.consent

import com.salesforce.marketingcloud.cdp.logging.CdpLogger

/**
 * This enum represents the possible consent states.
 */
enum class Consent {

    /**
     * User's consent has been granted.
     */
    OPT_IN {
        override fun toString(): String {
            return "opt_in"
        }
    },

    /**
     * User's consent has been revoked.
     */
    OPT_OUT {
        override fun toString(): String {
            return "opt_out"
        }
    },

    /**
     * User is in the default state.
     */
    PENDING {
        override fun toString(): String {
            return "pending"
        }
    };

    companion object {
        /**
         * Matches the enum name such as OPT_IN, not the lowercase toString form. Any other value,
         * null included, yields PENDING.
         */
        internal fun fromString(s: String?): Consent {
            return when (s) {
                OPT_IN.name -> OPT_IN
                OPT_OUT.name -> OPT_OUT
                else -> {
                    // A stored PENDING name also lands here and logs this warning.
                    CdpLogger.w(
                        tag = "~!Consent",
                        message = {"Consent has not yet been set. Defaulting to ${PENDING.name}."}
                    )
                    PENDING
                }
            }
        }
    }
}
