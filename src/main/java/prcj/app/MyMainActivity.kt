package prcj.app

import prcj.common.MainActivity

/**
 * Adds nothing to MainActivity; the tests start the app through this class.
 */
class MyMainActivity : MainActivity()
