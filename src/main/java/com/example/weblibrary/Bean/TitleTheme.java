package com.example.weblibrary.Bean;

/**
 * Which of a screen's two layouts is used: the black or the white title bar.
 */
public enum TitleTheme {
    black,
    white
}
