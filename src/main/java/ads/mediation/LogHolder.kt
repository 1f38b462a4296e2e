/*
 * Global slot for a Reporter; it is null until some code assigns one.
 */
package ads.mediation

object LogHolder {

    var logger: Reporter? = null

}
