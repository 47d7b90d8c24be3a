package com.example.alvoradatv

// URL do painel de pareamento do aparelho.
const val PAIRING_PANEL_URL = "https://pairing-panel.example"
