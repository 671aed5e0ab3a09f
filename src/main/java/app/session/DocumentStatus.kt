/*
 * Only one status constant exists, UNKNOWN.
 */
package app.session

enum class DocumentStatus {
    UNKNOWN
}
