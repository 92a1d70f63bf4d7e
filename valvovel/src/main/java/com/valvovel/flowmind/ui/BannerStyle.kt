package com.valvovel.flowmind.ui

/** The visual styles of a banner. */
enum class BannerStyle { DANGER, WARNING, INFO }
