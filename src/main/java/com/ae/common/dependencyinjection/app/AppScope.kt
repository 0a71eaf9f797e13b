/*
 * App-wide Hilt scope; as an alias of Singleton, both annotations name one component.
 */
package com.ae.common.dependencyinjection.app

import dagger.hilt.migration.AliasOf
import javax.inject.Scope
import javax.inject.Singleton

@Scope
@AliasOf(Singleton::class)
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
