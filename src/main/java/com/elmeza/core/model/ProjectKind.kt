/*
 * Three project categories, inferred from release assets and shown through labels.
 */
package com.elmeza.core.model

enum class ProjectKind { MOBILE, WEB, DESKTOP }
