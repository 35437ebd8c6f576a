package com.peldatec.app.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * The app-wide module that the component lists. Every app-wide class is built by its @Inject
 * constructor or by NetworkModule, so it has nothing to add.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule
