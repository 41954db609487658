/*
 * Declares the app's routes and the bottom tabs of the home screen. Login, home and the movie and
 * series detail routes share one NavHost. Home shows one of four tab screens chosen by an index,
 * and the list tabs open detail routes with the item id in the path. Logging out clears the whole
 * back stack before showing login, while adding a playlist puts login on top of home.
 */
package de.evdavio.phone.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.live.LiveScreen
import de.evdavio.phone.ui.login.LoginScreen
import de.evdavio.phone.ui.movies.MovieDetailScreen
import de.evdavio.phone.ui.movies.MoviesScreen
import de.evdavio.phone.ui.profile.ProfileScreen
import de.evdavio.phone.ui.series.SeriesDetailScreen
import de.evdavio.phone.ui.series.SeriesScreen
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.textSecondary

/**
 * "login" and "home" (tabs Live, Filme, Serien, Profil), and the movie and series details. A new
 * startDestination (a playlist appeared or the last one went) replaces the back stack.
 */
@Composable
fun AppNavGraph(navController: NavHostController, startDestination: String, container: AppContainer) {
    NavHost(navController, startDestination) {
        composable("login") {
            // After a playlist is added from the profile tab, home sits below login and is popped
            // back to. When login is the only entry, nothing is popped here.
            LoginScreen(container, onLoggedIn = {
                if (navController.previousBackStackEntry != null) navController.popBackStack()
            })
        }
        composable("home") {
            HomeScreen(container, navController)
        }
        // The id segment is parsed as a Long, so movie/42 hands 42 to the detail screen.
        composable("movie/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
            MovieDetailScreen(container, entry.arguments!!.getLong("id"), onBack = { navController.popBackStack() })
        }
        composable("series/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
            SeriesDetailScreen(container, entry.arguments!!.getLong("id"), onBack = { navController.popBackStack() })
        }
    }
}

/**
 * List order fixes each tab's index: 0 Live, 1 Filme, 2 Serien, 3 Profil, matched by the when in
 * HomeScreen.
 */
private val tabs = listOf("Live" to Icons.Filled.LiveTv, "Filme" to Icons.Filled.Movie, "Serien" to Icons.Filled.Tv, "Profil" to Icons.Filled.Person)

@Composable
private fun HomeScreen(container: AppContainer, navController: NavHostController) {
    // rememberSaveable keeps the selected tab across configuration changes and while a detail
    // screen covers home.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = bgSurface) {
                tabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(icon, null) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = accent, selectedTextColor = accent, unselectedIconColor = textSecondary, unselectedTextColor = textSecondary),
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Only the selected tab's screen is composed. Any index other than 0 to 2 falls
            // through to the profile screen.
            when (tab) {
                0 -> LiveScreen(container)
                1 -> MoviesScreen(container, onMovieClick = { navController.navigate("movie/$it") })
                2 -> SeriesScreen(container, onSeriesClick = { navController.navigate("series/$it") })
                else -> ProfileScreen(
                    container,
                    onLoggedOut = { navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } } },
                    onAddPlaylist = { navController.navigate("login") },
                )
            }
        }
    }
}
