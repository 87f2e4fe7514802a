/*
 * An activity whose behaviour all comes from BaseBillingActivity; it adds nothing of its own.
 */
package com.esethnet.ruggy

import app.billing.BaseBillingActivity

class MainActivity : BaseBillingActivity()
