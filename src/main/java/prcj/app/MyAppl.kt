package prcj.app

import prcj.common.Appl

/**
 * Adds nothing to Appl; the application's behaviour all comes from it.
 */
class MyAppl : Appl()
