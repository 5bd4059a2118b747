<?php
// Greets each name in the list
$names = array("Ann", "Bob", "Eve");

function greet($name) {
    return "Hello, " . $name . "!";
}

foreach ($names as $name) {
    echo greet($name) . "\n";
}
?>
