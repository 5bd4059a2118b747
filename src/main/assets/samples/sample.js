// Shows a greeting when the button is pressed
const button = document.getElementById("greet");
let count = 0;

function greet(name) {
  count++;
  return `Hello, ${name}! (${count})`;
}

button.addEventListener("click", () => {
  alert(greet("world"));
});
