package com.syvonix.lib.applet.api

/**
 * The check of the APIs an applet calls, held by its FinContext; nothing in the SDK asks it yet.
 */
class ApiChecker
