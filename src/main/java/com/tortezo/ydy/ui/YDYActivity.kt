package com.tortezo.ydy.ui
