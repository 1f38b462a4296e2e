/*
 * Orders purchase tiers by their numeric level, from ZERO up to LARGE.
 */
package app.property

enum class IabTier (val level: Int){
    LARGE (3),
    SMALL (2),
    TRY (1),
    ZERO (0),
}
