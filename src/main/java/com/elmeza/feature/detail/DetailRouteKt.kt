package com.elmeza.feature.detail
