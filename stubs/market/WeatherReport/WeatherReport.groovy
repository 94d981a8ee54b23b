class WeatherReport {
    String report(String city, int celsius) {
        "${city}: ${celsius} °C"
    }
}
