package com.obdetro.lordsnotifier.ui.admin
