// Compiler configuration of the runtime's Groovy services.
withConfig(configuration) {
}
